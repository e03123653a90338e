/*
 * Around-advice for methods annotated with @AuditLog: it runs the target, then writes one line
 * through AuditLogger made of the current HTTP request's remote address, session id, principal
 * name, verb and URI, plus status, method name and a message. The message is a 401 login-failure
 * text, a job-batch summary, text built from named argument properties read by reflection, the
 * annotation's logText, or an exception message. specialCustomAuditLog writes the same line format
 * with caller-supplied values. Nothing is logged when the server audit setting is off or no
 * request was injected.
 */
package com.fendenex.environet.evo.logging;

import com.fendenex.environet.evo.admin.svc.ConfigurationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AuditLoggerAspect {

    /**
     * Filled with the first argument of the login method when it answers 401.
     */
    public static final String FAIL_LOGIN_MESSAGE = "Authentication failed for username: %s";

    private final HttpServletRequest request;
    private final ConfigurationService configurationService;

    /**
     * Both dependencies are optional, so either may be null; each entry point checks request
     * before using it.
     */
    public AuditLoggerAspect(@Autowired(required = false) HttpServletRequest request, @Autowired(required = false) ConfigurationService configurationService) {
        this.request = request;
        this.configurationService = configurationService;
    }

    @Around("@annotation(auditLogAnnotation)")
    public Object auditLog(ProceedingJoinPoint joinPoint, AuditLog auditLogAnnotation) throws Throwable {

        // When the setting is off or there is no request, the call proceeds with no logging at
        // all.
        if (isServerAuditLogEnabled() && request != null) {
            Object methodReturnObject;
            String customMessage = null;
            try {
                methodReturnObject = joinPoint.proceed();

                if (auditLogAnnotation.isLogIn()) {
                    // Login methods must return a Jersey outbound response; any other return type
                    // fails this cast, and the call is then logged as FAIL and rethrown.
                    OutboundJaxrsResponse response = (OutboundJaxrsResponse) methodReturnObject;
                    if (HttpStatus.UNAUTHORIZED.value() == response.getStatus()) {
                        // A 401 gives one FAIL entry, e.g. first argument "u1" logs
                        // "Authentication failed for username: u1", and returns before the SUCCESS
                        // entry.
                        log(joinPoint, auditLogAnnotation, ApiCallStatus.FAIL, String.format(FAIL_LOGIN_MESSAGE, joinPoint.getArgs()[0].toString()));
                        return methodReturnObject;
                    }
                }

                if (auditLogAnnotation.isBatchObjectReturned()) {
                    customMessage = AuditLogObjectsMessageUtil.getMessageFromBatchObjects(methodReturnObject);
                }

                log(joinPoint, auditLogAnnotation, ApiCallStatus.SUCCESS, customMessage);

            } catch (Exception e) {
                // Exceptions from the target or from success logging are logged as FAIL with their
                // message, then rethrown unchanged; Errors pass through unlogged.
                log(joinPoint, auditLogAnnotation, ApiCallStatus.FAIL, e.getMessage());
                throw e;
            }
            return methodReturnObject;
        } else {
            return joinPoint.proceed();
        }

    }

    // Called directly with explicit parameters instead of through the @AuditLog annotation
    public void specialCustomAuditLog(String methodName, String message, Map<String, String> paramValues, ApiCallStatus status) {

        // Same guard and request fields as log, but the message is built from the given map: an
        // empty message gives key=value; pairs, otherwise the values fill the message's format
        // slots in map order.
        if (isServerAuditLogEnabled() && request != null) {
            String ip = request.getRemoteAddr();
            String userName = request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null;
            String sessionId = request.getSession() != null ? request.getSession().getId() : null;
            String requestURL = request.getRequestURI();
            String requestMethod = request.getMethod();
            String customMessage = formatMessageFromMethod(message, paramValues);
            AuditLogger.info(formatLog(ip, sessionId, userName, status.toString(), methodName, requestMethod, requestURL, customMessage));
        }
    }

    private void log(JoinPoint joinPoint, AuditLog auditLogAnnotation, ApiCallStatus status, String message) {
        String ip = request.getRemoteAddr();
        String userName = request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null;
        String sessionId = request.getSession() != null ? request.getSession().getId() : null;
        String requestURL = request.getRequestURI();
        String requestMethod = request.getMethod();
        String methodName = joinPoint.getSignature() != null ? joinPoint.getSignature().getName() : null;
        String customMessage;
        // A FAIL status or an already-built message is logged as given; otherwise the message
        // comes from the annotation, and any error while building it just makes it null.
        if (!ApiCallStatus.FAIL.equals(status) && message == null) {
            try {
                customMessage = getCustomMessageFromMethod(joinPoint, auditLogAnnotation);
            } catch (Exception e) {
                customMessage = null;
            }
        } else {
            customMessage = message;
        }

        AuditLogger.info(formatLog(ip, sessionId, userName, status.toString(), methodName, requestMethod, requestURL, customMessage));
    }

    /**
     * With loggedProperties set, a name-to-value map is built and formatted with logText; with
     * none, an empty logText gives null and any other logText is used verbatim.
     */
    private String getCustomMessageFromMethod(JoinPoint joinPoint, AuditLog auditLogAnnotation) throws IllegalAccessException {

        Map<String, String> propertiesValueMap;

        if (!ArrayUtils.isEmpty(auditLogAnnotation.loggedProperties())) {
            propertiesValueMap = new LinkedHashMap<>();
            String[] loggedProperties = auditLogAnnotation.loggedProperties();
            for (String property : loggedProperties) {
                // Each entry is a parameter name, optionally followed by dotted field names, e.g.
                // "job.owner.name" reads field owner, then name, of argument job.
                String[] propertyPath = property.split("\\.");
                MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
                // A name matching no parameter gives index -1, so the array access throws and log
                // drops the message.
                int objectIndex = List.of(methodSignature.getParameterNames()).indexOf(propertyPath[0]);
                Object object = joinPoint.getArgs()[objectIndex];
                if (propertyPath.length == 1) {
                    propertiesValueMap.put(propertyPath[0], object.toString());
                } else {
                    propertiesValueMap.put(property, getValueFromProperty(object, Arrays.copyOfRange(propertyPath, 1, propertyPath.length)));
                }
            }
            return formatMessageFromMethod(auditLogAnnotation.logText(), propertiesValueMap);
        } else if (StringUtils.isEmpty(auditLogAnnotation.logText())) {
            return null;
        } else {
            return auditLogAnnotation.logText();
        }
    }


    /**
     * With empty logText the output looks like a=1;b=2; in insertion order; otherwise the values
     * go positionally to String.format, so the placeholders must follow loggedProperties order.
     */
    private String formatMessageFromMethod(String logText, Map<String, String> paramValues) {
        if (StringUtils.isEmpty(logText)) {
            StringBuilder formattedMessage = new StringBuilder();
            for (Map.Entry<String, String> entry : paramValues.entrySet()) {
                formattedMessage.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            return formattedMessage.toString();
        } else {
            return String.format(logText, paramValues.values().toArray());
        }
    }

    private String getValueFromProperty(Object obj, String[] propertyPath) throws IllegalAccessException {
        String value;
        // Collections are resolved per element, each followed by '|', e.g. two items give "x|y|".
        if (obj instanceof Collection<?> collection) {
            StringBuilder value1 = new StringBuilder();
            for (Object entry : collection) {
                value1.append(getValueFromSingleProperty(entry, propertyPath)).append("|");
            }
            value = value1.toString();
        } else {
            value = getValueFromSingleProperty(obj, propertyPath);
        }
        return value;
    }

    private String getValueFromSingleProperty(Object obj, String[] propertyPath) throws IllegalAccessException {
        String value;
        // Searches declared fields of the class and then its superclasses, so a subclass field
        // wins over a same-named inherited one; a missing name throws NoSuchElementException.
        Field field = getAllFields(new ArrayList<>(), obj.getClass()).stream()
                .filter(f -> f.getName().equals(propertyPath[0]))
                .findFirst()
                .orElseThrow();
        field.setAccessible(true);
        if (propertyPath.length == 1) {
            // A null value here or midway along the path throws NullPointerException, which log
            // turns into a null message.
            value = field.get(obj).toString();
            field.setAccessible(false);
        } else {
            Object subObject = field.get(obj);
            field.setAccessible(false);
            // Nested segments recurse here, not through getValueFromProperty, so only the
            // top-level argument is expanded as a collection.
            value = getValueFromSingleProperty(subObject, Arrays.copyOfRange(propertyPath, 1, propertyPath.length));
        }
        return value;

    }

    private static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        if (type.getSuperclass() != null) {
            getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }

    /**
     * Every value, the last included, is followed by ", ", and null values print as "null".
     */
    private String formatLog(String... args) {
        StringBuilder message = new StringBuilder();
        for (String arg : args) {
            message.append(arg).append(", ");
        }
        return message.toString();
    }

    private boolean isServerAuditLogEnabled() {
        return configurationService.getServerAuditLogEnabled().isServerAuditLogEnabled();
    }

    public enum ApiCallStatus {
        SUCCESS, FAIL
    }

}
