package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Code to facilitate the generation of a url in an HTTP hyperlink (used in various objects in the REST api)
 */
public class RestLinkBuilder
{
    /**
     * The Class for the REST resource
     */
    private final Class<?> resourceClass;

    /**
     * The resource method for which the link is being constructed
     */
    private Method resourceMethod;

    /**
     * Passed to UriBuilder.build as its encodeSlashInPath flag.
     */
    private final boolean encodeSlashInPath;

    /**
     * The type of relationship represented by the link.
     */
    private LinkDto.Relationship rel;

    /**
     * Constructor used to setup the instance based on the resource Class and method name
     * @param resourceClass The Class for the REST resource
     * @param methodName The name of the resource method for which the link is being built
     */
    public RestLinkBuilder(Class<?> resourceClass, String methodName)
    {
        //defaults to the self relationship with slashes in path values encoded
        this(resourceClass, methodName, LinkDto.Relationship.self, true);
    }

    /**
     * Constructor used to setup the instance based on the resource Class and method name
     * @param resourceClass The Class for the REST resource
     * @param methodName The name of the resource method for which the link is being built
     * @param rel The type of relationship represented by the link
     * @param encodeSlashInPath Used to specify whether embedded slashes in path parameter values should be replaced with the %2F equivalent.
     */
    public RestLinkBuilder(Class<?> resourceClass, String methodName, LinkDto.Relationship rel, boolean encodeSlashInPath)
    {
        // Find the resource method
        Method[] methods = resourceClass.getDeclaredMethods();
        // Only the first declared method with a matching name is used, so overloaded resource
        // methods cannot be told apart.
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                resourceMethod = method;
                break;
            }
        }
        // Failing in the constructor surfaces a mistyped method name when the builder is created,
        // not when the first link is requested.
        if (resourceMethod == null) {
            throw new RuntimeException(String.format("Method %s not found on class %s", methodName, resourceClass.getName()));
        }

        this.resourceClass = resourceClass;
        this.rel = rel;

        this.encodeSlashInPath = encodeSlashInPath;
    }

    /**
     * Gets the link for the particular REST request corresponding with the configuration of the REST resource method
     * represented by this object and the given http request and input parameters
     * @param pathParamValues The values for the path parameters in the resource method's URL (if there are any)
     * @return the link
     */
    public LinkDto getLink(UriInfo uriInfo, Object... pathParamValues) {
        // The cast picks the List overload; without it a null would be taken as one of the varargs
        // path values.
        return getLink(uriInfo, (List<QueryParam>)null, pathParamValues);
    }

    /**
     * Gets the link for the particular REST request corresponding with the configuration of the REST resource method
     * represented by this object and the given http request and input parameters
     * @param uriInfo The link should be relative to this request
     * @param queryParams A list of RestLinkBuilder.QueryParam objects to add to the unbuilt URL
     * @param pathParamValues The values for the path parameters in the resource method's URL (if there are any)
     * @return the link
     */
    public LinkDto getLink(UriInfo uriInfo, List<QueryParam> queryParams, Object... pathParamValues) {
        //build from the base path that the current request came in on, so no other request's state is kept
        UriBuilder newUriBuilder = uriInfo.getBaseUriBuilder().path(resourceClass).path(resourceMethod);

        // A null list adds no query parameters, and each entry may add several values under one
        // name.
        if (queryParams != null) {
            for(QueryParam queryParam : queryParams) {
                newUriBuilder.queryParam(queryParam.name, queryParam.values);
            }
        }

        //add the url version of the current request (if any) ahead of the given path parameter values
        URI uri = newUriBuilder.build(injectVersionParam(uriInfo, pathParamValues), encodeSlashInPath);

        //construct the dto object with the link
        return new LinkDto(rel, uri.toString());
    }

    /**
     * URLs described by the resources in this server may have a version parameter in the path (namely 'v').  When building links
     * the same version as the current request is kept in place.
     * @param uriInfo context from this server
     * @param pathParamValues the values specified in the path for this server.
     * @return a new array with the pathParamValues, preceded by the v parameter if the current request has one
     */
    private Object[] injectVersionParam(UriInfo uriInfo, Object[] pathParamValues) {
        // The version value, when present, must come first because build() fills template
        // parameters in the order they appear in the path.
        List<Object> builderArgsList = new ArrayList<>();

        String versionWildcard = uriInfo.getPathParameters().getFirst("v");
        
        if (versionWildcard != null) {
            builderArgsList.add(versionWildcard);
        }

        // Passing a null varargs array would make Arrays.asList throw, so callers must supply an
        // array, possibly empty.
        builderArgsList.addAll(Arrays.asList(pathParamValues));
        return builderArgsList.toArray();
    }

    /**
     * Fields are read directly by getLink, which is why they have no getters.
     */
    public static class QueryParam {
        private String name;
        private Object[] values;

        public QueryParam(String name, Object... values) {
            this.name = name;
            this.values = values;
        }
    }
}
