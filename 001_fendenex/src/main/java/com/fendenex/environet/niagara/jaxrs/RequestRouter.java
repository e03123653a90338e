/*
 * Dispatches requests carried as NiagaraRequestDto objects to annotated resource methods and
 * returns each reply as an XML string. registerResource reads the JAX-RS annotations of a resource
 * instance once. Each HTTP-annotated method becomes a Route with a compiled path regex and a list
 * of Parameter descriptors, kept in static tables that every router shares. routeRequest finds the
 * route whose HTTP method and pattern match, builds the argument list from path, query, context
 * and body data, and invokes the method under a shared read/write lock. It wraps the result in a
 * NiagaraResponseDto with timing and status, and turns exceptions raised while routing into an
 * error response rather than rethrowing them, so resources must be registered before requests for
 * them arrive.
 */
package com.fendenex.environet.niagara.jaxrs;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.NiagaraResponseBuilder;
import com.fendenex.environet.evo.jaxrs.ResponseExceptionMapper;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.query.QueryResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.xml.bind.JAXBException;

/**
 * Instances hold only the JAXB helper; the route table, the registered class list and the lock are
 * static, so every router instance resolves requests against the same routes.
 */
public class RequestRouter
{
    /**
     * One lock guards all resources. GET handlers take the read lock and may run together. Every
     * other HTTP method takes the write lock and runs alone, excluding all GETs while it runs.
     */
    private final static ReentrantReadWriteLock RESOURCE_LOCK = new ReentrantReadWriteLock();
    /**
     * The lazy match makes each placeholder end at the first closing brace, so "/a/{id}/b/{n}"
     * yields the two matches "{id}" and "{n}".
     */
    private final static Pattern pathParameterPattern = Pattern.compile("\\{(.*?)}");
    /**
     * Keyed by "METHOD : path", for example "GET : /points/{id}"; the first resource to claim a
     * key keeps it.
     */
    private static Map<String, Route> routes = new HashMap<>();
    /**
     * Registration is per class, so a second instance of an already registered class is ignored
     * and its routes keep invoking the first instance.
     */
    private static List<Class<? extends BaseResource>> registeredResources = new ArrayList<>();
    private JaxbXml jaxbXml = JaxbXml.getInstance();

    /**
     * Returns the marshalled response XML and does not throw, because exceptions are caught below
     * and turned into an error response. start is taken before the lookup, so requestReceived and
     * responseSent span routing, argument building, invocation and marshalling.
     */
    public String routeRequest(NiagaraRequestDto request, Context context)
    {
        String responseString = "";
        Route route = null;
        Method method = null;
        long start = System.currentTimeMillis();

        try
        {
            if (request == null)
            {
                // This is a checked Exception, not a RuntimeException, so getExceptionResponse
                // reports it as a generic 500.
                throw new Exception("Request cannot be null.");
            }

            route = getRouteForRequest(request);

            if (route == null)
            {
                // An unknown path or an unsupported HTTP method likewise ends as status 500 with
                // the generic message, not as a mapped status.
                throw new Exception("Resource not found.");
            }

            method = route.getMethod();
            // method is assigned before the arguments are built, so a conversion failure here is
            // logged under "Cannot invoke method" for this route. An example is a non-numeric
            // value for an int parameter.
            List<Object> params = getInjectableParameters(request, route, context);
            // Allows reflection to call resource methods that are not public.
            method.setAccessible(true);

            Object responseObject;
            // Only GET counts as read-only. DELETE, PUT, PATCH and POST all serialize on the write
            // lock.
            if (route.getHttpMethod().equalsIgnoreCase("GET"))
            {
                responseObject = invokeRouteMethod(method, route, params, RESOURCE_LOCK.readLock());
            }
            else
            {
                responseObject = invokeRouteMethod(method, route, params, RESOURCE_LOCK.writeLock());
            }

            NiagaraResponseDto niagaraResponseDto;

            // A resource method may return a ready NiagaraResponseDto to choose its own status and
            // payload. Any other return value, including null from a void method, gets a default
            // response built around it.
            if (responseObject instanceof NiagaraResponseDto)
            {
                niagaraResponseDto = (NiagaraResponseDto) responseObject;
            }
            else
            {
                niagaraResponseDto = getDefaultResponse(responseObject, route.getHttpMethod());
            }

            long end = System.currentTimeMillis();
            niagaraResponseDto.setRequestReceived(start);
            niagaraResponseDto.setResponseSent(end);
            responseString = jaxbXml.marshalData(niagaraResponseDto);

        } catch (Exception e)
        {
            Throwable t;
            // Method.invoke wraps anything the resource method throws in
            // InvocationTargetException. Unwrapping it lets the status mapper see the real
            // exception type and message.
            if (e instanceof InvocationTargetException)
            {
                t = e.getCause();
            }
            else
            {
                t = e;
            }

            // The log text depends on how far routing got: the method was resolved, no route was
            // found, or no request was given.
            String message = "";
            if (method != null)
            {
                message = "Cannot invoke method: " + method.getName() + " for route: " + route.getPath();
            }
            else if (route == null && request != null)
            {
                message = "Route not found for: " + request.getPath();
            }
            else if (request == null)
            {
                message = "Request was not supplied";
            }
            EnvironetLogging.coreError(this, message);

            if (t != null && t.getMessage() != null)
            {
                System.err.println(t.getMessage());
            }
            e.printStackTrace();

            // The error response carries the same timing fields as a successful one.
            NiagaraResponseDto niagaraResponseDto = getExceptionResponse(t);
            long end = System.currentTimeMillis();
            niagaraResponseDto.setRequestReceived(start);
            niagaraResponseDto.setResponseSent(end);

            // If marshalling the error response also fails, responseString keeps its initial empty
            // value and that empty string is returned.
            try
            {
                responseString = jaxbXml.marshalData(niagaraResponseDto);
            } catch (JAXBException e1)
            {}
        }

        return responseString;
    }

    /**
     * The lock is taken before the call and released in finally, so an exception from the resource
     * method never leaves it held. The target is the instance stored on the route, and params must
     * hold one entry per declared parameter in declaration order.
     */
    private Object invokeRouteMethod(Method method, Route route, List<Object> params, Lock lock) throws Exception
    {
        lock.lock();
        Object responseObject;
        try
        {
            responseObject = method.invoke(route.getBaseResource(), params.toArray());
        } finally
        {
            lock.unlock();
        }

        return responseObject;
    }

    /**
     * Returns the first route whose HTTP method matches case-insensitively and whose pattern
     * matches the whole path, or null. HashMap iteration order is unspecified, so this code does
     * not fix which route wins when two routes of the same method both match a path.
     */
    private Route getRouteForRequest(NiagaraRequestDto request)
    {
        Route requestRoute = null;

        for (Route route : routes.values())
        {
            if (route.getHttpMethod().equalsIgnoreCase(request.getHttpMethod()))
            {
                if (route.getPattern().matcher(request.getPath()).matches())
                {
                    requestRoute = route;
                    break;
                }
            }
        }

        return requestRoute;
    }

    /**
     * Produces exactly one argument per declared parameter, in order, using null when nothing
     * applies. Context parameters get the request DTO or the baja Context, and path and query
     * parameters are converted by castToType. On POST, PUT and PATCH the first unannotated
     * parameter receives the payload unmarshalled into its declared type.
     */
    private List<Object> getInjectableParameters(NiagaraRequestDto request,
        Route route, Context context) throws JAXBException
    {
        List<Object> params = new ArrayList<>();
        Object payload = null;

        Map<String, String> pathParameters = getPathParameters(route, request.getPath());
        Map<String, String> queryParameters = getQueryParameters(request);

        List<Parameter> methodParameters = route.getMethodParameters();
        for (Parameter parameter : methodParameters)
        {
            Object parameterValue = null;
            Class parameterType = parameter.getParameterType();

            if (parameter.isContext())
            {
                if (NiagaraRequestDto.class.equals(parameterType))
                {
                    parameterValue = request;
                }
                else if (Context.class.equals(parameterType))
                {
                    parameterValue = context;
                }
                else
                {
                    EnvironetLogging.coreWarning(this,
                        "Can only inject NiagaraRequest or baja.sys.Context as context");
                }
            }
            else if (parameter.getPathParam() != null)
            {
                // A @PathParam name that is not among the route's placeholders gets null, which
                // castToType turns into 0 for a primitive number.
                String pathValue = pathParameters.get(parameter.getPathParam());
                parameterValue = castToType(pathValue, parameterType, null);
            }
            else if (parameter.getQueryParam() != null)
            {
                // Query names are lowercased both here and in getQueryParameters, so
                // @QueryParam("Limit") matches both "?limit=" and "?LIMIT=".
                String paramValue = queryParameters.get(parameter.getQueryParam().toLowerCase());
                parameterValue = castToType(paramValue, parameterType, parameter.getDefaultValue());
            }
            else if (route.getHttpMethod().equalsIgnoreCase("POST") ||
                route.getHttpMethod().equalsIgnoreCase("PUT") ||
                route.getHttpMethod().equalsIgnoreCase("PATCH"))
            {
                // Only one body argument is supported, and later unannotated parameters receive
                // null. If unmarshalling returned null, payload stays null and the next
                // unannotated parameter tries again.
                if (payload != null)
                {
                    EnvironetLogging.coreWarning(this,
                        "Payload already defined. Cannot inject multiple non-annotated parameters.");
                }
                else
                {
                    payload = jaxbXml.unmarshalData(request.getPayload(), parameterType);
                    if (payload != null)
                    {
                        parameterValue = payload;
                    }
                }
            }
            else
            {
                // The method is still invoked, with null in this position, so a GET or DELETE
                // handler with an unannotated parameter sees null for it.
                EnvironetLogging.coreWarning(this,
                    "Payload only supported for POST, PUT, and PATCH actions.");
            }

            params.add(parameterValue);
        }

        return params;
    }

    /**
     * Pairs capture group i+1 with the i-th placeholder name: the pattern "\/points\/([^/]+)"
     * applied to "/points/7" gives {id=7}. This relies on each placeholder adding exactly one
     * group, so a custom regex must not add capturing groups of its own. Groups beyond the name
     * list are dropped.
     */
    private Map<String, String> getPathParameters(Route route, String requestPath)
    {
        Map<String, String> pathParams = new HashMap<>();
        Matcher matcher = route.getPattern().matcher(requestPath);

        if (matcher.matches())
        {
            for (int i = 0; i < matcher.groupCount(); i++)
            {
                String match = matcher.group(i + 1);
                if (route.getPathParamNames().size() > i)
                {
                    pathParams.put(route.getPathParamNames().get(i), match);
                }
            }
        }

        return pathParams;
    }

    /**
     * Copies the request's query parameters with lowercased keys, and a null source map gives an
     * empty map. If two keys differ only in case, whichever the source map yields last overwrites
     * the other.
     */
    private Map<String, String> getQueryParameters(NiagaraRequestDto request)
    {
        Map<String, String> queryParameters = new HashMap<>();
        if (request.getQueryParameters() != null)
        {
            for (String key : request.getQueryParameters().keySet())
            {
                queryParameters.put(key.toLowerCase(), request.getQueryParameters().get(key));
            }
        }

        return queryParameters;
    }

    /**
     * Converts a raw string to the declared parameter type. defaultValue replaces only a null
     * value, so an empty string is kept and, for a numeric type, makes valueOf throw
     * NumberFormatException, as "abc" does for an int. Types not listed, such as short or char,
     * yield null.
     */
    private Object castToType(String value, Class clazz, String defaultValue)
    {
        Object castedValue = null;

        if (value == null && defaultValue != null)
        {
            value = defaultValue;
        }

        if (String.class.equals(clazz))
        {
            castedValue = value;
        }
        else if (Integer.class.equals(clazz))
        {
            // A missing value gives null for the wrapper types and 0 for the primitive int, float,
            // double and long, so an absent query parameter never fails a primitive argument.
            castedValue = value != null ? Integer.valueOf(value) : null;
        }
        else if (int.class.equals(clazz))
        {
            castedValue = value != null ? Integer.valueOf(value) : new Integer(0);
        }
        else if (Float.class.equals(clazz))
        {
            castedValue = value != null ? Float.valueOf(value) : null;
        }
        else if (float.class.equals(clazz))
        {
            castedValue = value != null ? Float.valueOf(value) : new Float(0);
        }
        else if (Double.class.equals(clazz))
        {
            castedValue = value != null ? Double.valueOf(value) : null;
        }
        else if (double.class.equals(clazz))
        {
            castedValue = value != null ? Double.valueOf(value) : new Double(0);
        }
        else if (Long.class.equals(clazz))
        {
            castedValue = value != null ? Long.valueOf(value) : null;
        }
        else if (long.class.equals(clazz))
        {
            castedValue = value != null ? Long.valueOf(value) : new Long(0);
        }
        else if (Boolean.class.equals(clazz) || boolean.class.equals(clazz))
        {
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
            // misspelled value becomes false, for the wrapper type as well.
            castedValue = Boolean.valueOf(value);
        }

        return castedValue;
    }

    /**
     * A non-null return value is marshalled to XML and stored as the payload string. POST always
     * answers 201, even without a payload. Other methods answer 200 with a payload and 204 when
     * the handler returned null or was void, since invoke returns null for void methods.
     */
    private NiagaraResponseDto getDefaultResponse(Object responsePayload, String httpMethod) throws JAXBException
    {
        NiagaraResponseDto niagaraResponseDto = new NiagaraResponseDto();
        boolean hasPayload = false;
        if (responsePayload != null)
        {
            Class<?>[] additionalClassesToMarshal = getAdditionalClassesToMarshal(responsePayload);
            niagaraResponseDto.setPayload(jaxbXml.marshalData(responsePayload, additionalClassesToMarshal));
            hasPayload = true;
        }

        if ("POST".equalsIgnoreCase(httpMethod))
        {
            niagaraResponseDto.setStatus(201);
        }
        else
        {
            if (hasPayload)
            {
                niagaraResponseDto.setStatus(200);
            }
            else
            {
                niagaraResponseDto.setStatus(204);
            }
        }

        return niagaraResponseDto;
    }

    /**
     * Supplies extra classes that JAXB needs for generic result containers whose element type it
     * cannot see. Only the first element's class is passed, so a QueryResult whose first result is
     * of type T yields {T.class}. Empty or null result lists, and any other payload type, give an
     * empty array.
     */
    private Class<?>[] getAdditionalClassesToMarshal(Object responsePayLoad)
    {
        Class<?>[] classes = new Class[0];

        if (responsePayLoad instanceof QueryResult)
        {
            QueryResult<?> queryResult = (QueryResult) responsePayLoad;

            if (queryResult.getResults() != null && !queryResult.getResults().isEmpty())
            {
                classes = new Class[]{queryResult.getResults().get(0).getClass()};
            }
        }
        else if (responsePayLoad instanceof BatchResultDto)
        {
            BatchResultDto batchResult = (BatchResultDto) responsePayLoad;

            if (batchResult.getResults() != null && !batchResult.getResults().isEmpty())
            {
                classes = new Class[]{batchResult.getResults().get(0).getClass()};
            }
        }
        return classes;
    }

    /**
     * Starts from status 500 and a generic text. Only a RuntimeException whose class
     * ResponseExceptionMapper maps to a status gets that status and exposes its own message and
     * localized message. Checked exceptions, unmapped runtime exceptions and a null throwable keep
     * the generic 500 reply.
     */
    private NiagaraResponseDto getExceptionResponse(Throwable throwable)
    {
        String throwableMessage = "Error routing request. See Niagara logging for details.";
        String localizedMessage = null;
        int status = 500;

        if (throwable instanceof RuntimeException)
        {
            Integer exceptionStatus = ResponseExceptionMapper.getStatus(((RuntimeException) throwable).getClass());
            if (exceptionStatus != null)
            {
                status = exceptionStatus;
                throwableMessage = throwable.getMessage();
                localizedMessage = throwable.getLocalizedMessage();
            }
        }

        return NiagaraResponseBuilder.status(status).entity(throwableMessage)
            .localizedPayload(localizedMessage).build();
    }

    public static void registerResource(BaseResource baseResource)
    {
        Class<? extends BaseResource> resourceClass =
            (Class<? extends BaseResource>) baseResource.getClass();
        String httpMethod;

        // The class is recorded before the @Path check, so a class rejected for lacking @Path is
        // not examined again on later calls.
        if (registeredResources.contains(resourceClass))
        {
            return;
        }
        registeredResources.add(resourceClass);

        Path pathAnnotation = resourceClass.getAnnotation(Path.class);
        if (pathAnnotation != null)
        {
            String basePath = pathAnnotation.value();

            // getDeclaredMethods leaves out inherited methods, so handlers declared only in a
            // superclass get no routes.
            for (Method method : resourceClass.getDeclaredMethods())
            {
                String path = basePath;
                httpMethod = null;

                for (Annotation annotation : method.getDeclaredAnnotations())
                {
                    if (GET.class.equals(annotation.annotationType()))
                    {
                        httpMethod = "GET";
                    }
                    else if (PUT.class.equals(annotation.annotationType()))
                    {
                        httpMethod = "PUT";
                    }
                    else if (PATCH.class.equals(annotation.annotationType()))
                    {
                        httpMethod = "PATCH";
                    }
                    else if (POST.class.equals(annotation.annotationType()))
                    {
                        httpMethod = "POST";
                    }
                    else if (DELETE.class.equals(annotation.annotationType()))
                    {
                        httpMethod = "DELETE";
                    }
                    else if (Path.class.equals(annotation.annotationType()))
                    {
                        // Joins the two parts with exactly one slash: "/points" plus "/{id}" gives
                        // "/points/{id}", and "/points/" plus "{id}" gives the same. Both values
                        // must be non-empty, because substring on an empty string throws.
                        if (!"/".equals(path.substring(path.length()-1)))
                        {
                            path = path + "/";
                        }
                        String nextPath = ((Path) annotation).value();
                        if ("/".equals(nextPath.substring(0, 1)))
                        {
                            nextPath = nextPath.substring(1);
                        }
                        path = path + nextPath;
                    }
                }

                // A method without an HTTP annotation yields a key starting "null : ", which is
                // never stored and is skipped by the httpMethod check below.
                String routeKey = httpMethod + " : " + path;
                // A duplicate keeps the first route and only logs a warning. Placeholder names are
                // part of the key, so "/a/{id}" and "/a/{key}" register separately yet match the
                // same requests.
                if (routes.containsKey(routeKey))
                {
                    Route existingRoute = routes.get(routeKey);
                    EnvironetLogging.coreWarning(RequestRouter.class, "Route: " + routeKey +
                        " already defined in class: " + existingRoute.getBaseResource().getClass().getName());
                }
                else if (httpMethod != null)
                {
                    List<Parameter> methodParameters = getMethodParameters(method);
                    Route route = new Route();
                    route.setPath(path);
                    route.setHttpMethod(httpMethod);
                    route.setMethod(method);
                    route.setMethodParameters(methodParameters);
                    route.setBaseResource(baseResource);
                    // The regex is compiled once here, so request handling only runs the matcher.
                    setPatternOnRoute(route, path);

                    routes.put(routeKey, route);
                }
            }
        }
        else
        {
            EnvironetLogging.coreWarning(RequestRouter.class, "Resource class: " + resourceClass.getName() +
                " cannot be registered. No path annotation defined.");
        }

    }

    private static List<Parameter> getMethodParameters(Method method)
    {
        List<Parameter> parameters = new ArrayList<>();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        Class[] parameterTypes = method.getParameterTypes();

        int i = 0;
        for (Annotation[] annotations : parameterAnnotations)
        {
            Class parameterType = parameterTypes[i++];
            String pathParam = null;
            String queryParam = null;
            boolean isContext = false;
            String defaultValue = null;

            if (annotations.length > 0)
            {
                for (Annotation annotation : annotations)
                {
                    // The marker is the JAX-RS @Context annotation. The injected value is chosen
                    // later by parameter type: either the request DTO or the baja Context.
                    if (javax.ws.rs.core.Context.class.equals(annotation.annotationType()))
                    {
                        isContext = true;
                        break;
                    }
                    else if (PathParam.class.equals(annotation.annotationType()))
                    {
                        pathParam = ((PathParam) annotation).value();
                        break;
                    }
                    else if (QueryParam.class.equals(annotation.annotationType()))
                    {
                        queryParam = ((QueryParam) annotation).value();
                    }
                    else if (DefaultValue.class.equals(annotation.annotationType()))
                    {
                        defaultValue = ((DefaultValue) annotation).value();
                    }

                }
            }

            Parameter parameter = new Parameter();
            parameter.setParameterType(parameterType);
            parameter.setPathParam(pathParam);
            parameter.setQueryParam(queryParam);
            parameter.setIsContext(isContext);
            parameter.setDefaultValue(defaultValue);
            parameters.add(parameter);
        }


        return parameters;
    }

    // Builds the route's regex; path parameters are written as {name} or {name:regex}
    private static void setPatternOnRoute(Route route, String routePath)
    {
        String pattern = "";
        List<String> pathParamNames = new ArrayList<>();

        // end holds the index just past the previous placeholder, or -1 before the first one; -1
        // after the loop means the path has no placeholders.
        int end = -1;
        Matcher matcher = pathParameterPattern.matcher(routePath);
        while (matcher.find())
        {
            int start = matcher.start();
            // Literal text between the previous placeholder, or the start of the path, and this
            // one is escaped. A placeholder at index 0 has no prefix to add.
            int literalStart = Math.max(end, 0);
            end = matcher.end();

            if (start > 0)
            {
                pattern += escapeRegex(routePath.substring(literalStart, start));
            }

            String match = matcher.group();
            match = match.replaceAll("([{}])","");
            // Splitting on colons means a custom regex cannot contain ':'. Braces are stripped and
            // the placeholder ends at the first '}', so the regex cannot use braces either.
            String[] matchParts = match.split(":");
            String regex = "[^/]+";
            String name = "";
            if (matchParts.length > 0)
            {
                name = matchParts[0].trim();
            }
            if (matchParts.length > 1)
            {
                regex = matchParts[1].trim();
            }

            pathParamNames.add(name);
            // "/points/{id}" yields "\/points\/([^/]+)", where the default group matches one path
            // segment; "{id:[0-9]+}" contributes "([0-9]+)" instead.
            pattern += "(" + regex + ")";
        }

        if (end > 0 && end+1 < routePath.length())
        {
            pattern += escapeRegex(routePath.substring(end));
        }
        else if (end == -1)
        {
            // With no placeholders the pattern is the whole escaped path, matched literally.
            pattern = escapeRegex(routePath);
        }

        route.setPathParamNames(pathParamNames);
        // The pattern is used with matches(), so it has to cover the entire request path without
        // any anchors.
        route.setPattern(Pattern.compile(pattern));
    }

    /**
     * Backslash-escapes every character outside A-Z, a-z and 0-9, so "/a.b" becomes "\/a\.b". An
     * escaped punctuation character matches itself literally in a Java regex.
     */
    private static String escapeRegex(String stringToEscape)
    {
        return stringToEscape.replaceAll("([^a-zA-Z0-9])", "\\\\$1");
    }

    /**
     * One registered handler: the path template, its compiled pattern, the placeholder names in
     * group order, the HTTP method, the reflected method, the parameter descriptors and the
     * instance to invoke.
     */
    private static class Route
    {
        private String path;
        private Pattern pattern;
        private List<String> pathParamNames;
        private String httpMethod;
        private Method method;
        private List<Parameter> methodParameters;
        private BaseResource baseResource;

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public Pattern getPattern()
        {
            return pattern;
        }

        public void setPattern(Pattern pattern)
        {
            this.pattern = pattern;
        }

        public List<String> getPathParamNames()
        {
            return pathParamNames;
        }

        public void setPathParamNames(List<String> pathParamNames)
        {
            this.pathParamNames = pathParamNames;
        }

        public String getHttpMethod()
        {
            return httpMethod;
        }

        public void setHttpMethod(String httpMethod)
        {
            this.httpMethod = httpMethod;
        }

        public Method getMethod()
        {
            return method;
        }

        public void setMethod(Method method)
        {
            this.method = method;
        }

        public List<Parameter> getMethodParameters()
        {
            return methodParameters;
        }

        public void setMethodParameters(List<Parameter> methodParameters)
        {
            this.methodParameters = methodParameters;
        }

        public BaseResource getBaseResource()
        {
            return baseResource;
        }

        public void setBaseResource(BaseResource baseResource)
        {
            this.baseResource = baseResource;
        }

        /**
         * Hashes every field. Pattern does not override equals or hashCode, so two routes are
         * equal only when they share the same Pattern object.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
            result = prime * result + ((pathParamNames == null) ? 0 : pathParamNames.hashCode());
            result = prime * result + ((httpMethod == null) ? 0 : httpMethod.hashCode());
            result = prime * result + ((method == null) ? 0 : method.hashCode());
            result = prime * result + ((methodParameters == null) ? 0 : methodParameters.hashCode());
            result = prime * result + ((baseResource == null) ? 0 : baseResource.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Route other = (Route) obj;
            if (path == null)
            {
                if (other.path != null)
                {
                    return false;
                }
            }
            else if (!path.equals(other.path))
            {
                return false;
            }
            if (pattern == null)
            {
                if (other.pattern != null)
                {
                    return false;
                }
            }
            else if (!pattern.equals(other.pattern))
            {
                return false;
            }
            if (pathParamNames == null)
            {
                if (other.pathParamNames != null)
                {
                    return false;
                }
            }
            else if (!pathParamNames.equals(other.pathParamNames))
            {
                return false;
            }
            if (httpMethod == null)
            {
                if (other.httpMethod != null)
                {
                    return false;
                }
            }
            else if (!httpMethod.equals(other.httpMethod))
            {
                return false;
            }
            if (method == null)
            {
                if (other.method != null)
                {
                    return false;
                }
            }
            else if (!method.equals(other.method))
            {
                return false;
            }
            if (methodParameters == null)
            {
                if (other.methodParameters != null)
                {
                    return false;
                }
            }
            else if (!methodParameters.equals(other.methodParameters))
            {
                return false;
            }
            if (baseResource == null)
            {
                if (other.baseResource != null)
                {
                    return false;
                }
            }
            else if (!baseResource.equals(other.baseResource))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "Route [path=" + path + ", pattern=" + pattern + ", pathParamNames=" + pathParamNames
                + ", httpMethod=" + httpMethod + ", method=" + method + ", methodParameters=" + methodParameters
                + ", baseResource=" + baseResource + "]";
        }
    }

    /**
     * Describes how one argument is filled: by context injection, from a named path or query
     * parameter, or, when none of these is set, from the request body. defaultValue is applied to
     * query parameters only.
     */
    private static class Parameter
    {
        private Class parameterType;
        private String pathParam;
        private String queryParam;
        private boolean isContext;
        private String defaultValue;

        public Class getParameterType()
        {
            return parameterType;
        }

        public void setParameterType(Class parameterType)
        {
            this.parameterType = parameterType;
        }

        public String getPathParam()
        {
            return pathParam;
        }

        public void setPathParam(String pathParam)
        {
            this.pathParam = pathParam;
        }

        public String getQueryParam()
        {
            return queryParam;
        }

        public void setQueryParam(String queryParam)
        {
            this.queryParam = queryParam;
        }

        public boolean isContext()
        {
            return isContext;
        }

        public void setIsContext(boolean isContext)
        {
            this.isContext = isContext;
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((parameterType == null) ? 0 : parameterType.hashCode());
            result = prime * result + ((pathParam == null) ? 0 : pathParam.hashCode());
            result = prime * result + ((queryParam == null) ? 0 : queryParam.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result + (isContext ? 1231 : 1237);
            result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Parameter other = (Parameter) obj;
            if (parameterType == null)
            {
                if (other.parameterType != null)
                {
                    return false;
                }
            }
            else if (!parameterType.equals(other.parameterType))
            {
                return false;
            }
            if (pathParam == null)
            {
                if (other.pathParam != null)
                {
                    return false;
                }
            }
            else if (!pathParam.equals(other.pathParam))
            {
                return false;
            }
            if (queryParam == null)
            {
                if (other.queryParam != null)
                {
                    return false;
                }
            }
            else if (!queryParam.equals(other.queryParam))
            {
                return false;
            }
            if (isContext != other.isContext)
            {
                return false;
            }
            if (defaultValue == null)
            {
                if (other.defaultValue != null)
                {
                    return false;
                }
            }
            else if (!defaultValue.equals(other.defaultValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "Parameter [parameterType=" + parameterType + ", pathParam=" + pathParam + ", queryParam="
                + queryParam + ", isContext=" + isContext + ", defaultValue=" + defaultValue + "]";
        }
    }
}
