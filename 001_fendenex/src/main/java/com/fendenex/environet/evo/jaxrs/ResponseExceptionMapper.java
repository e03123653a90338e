package com.fendenex.environet.evo.jaxrs;

import java.util.HashMap;
import java.util.Map;

/**
 * The station side's counterpart of the web app's exception mappers: gives the HTTP status that a
 * service exception is answered with, the same status the web app's mapper for that exception
 * uses (409 Conflict for an invalid parameter, 404 Not Found for a missing entity).
 */
public class ResponseExceptionMapper
{
    /**
     * Lookup is by exact class, so a subclass of a mapped exception gets null rather than its
     * parent's status.
     */
    private static final Map<Class<? extends Throwable>, Integer> STATUSES = new HashMap<>();

    static
    {
        // The map is filled only here, when the class initializes, and is only read after that.
        STATUSES.put(InvalidParameterException.class, 409);
        STATUSES.put(EntityNotFoundException.class, 404);
    }

    private ResponseExceptionMapper()
    {
    }

    /**
     * Returns the status for exactly this exception class, or null when the class has none.
     */
    public static Integer getStatus(Class<? extends Throwable> exceptionClass)
    {
        return STATUSES.get(exceptionClass);
    }
}
