/*
 * Logs a ServiceInitializationException as a warning, then turns it into a plain-text 500 response
 * whose body repeats the exception's message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.logging.EvoLogger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ServiceInitializationExceptionMapper implements ExceptionMapper<ServiceInitializationException>
{
    @Override
    public Response toResponse(ServiceInitializationException e)
    {
        EvoLogger.warning(e.getMessage(), e);

        return Response.status(500).
            entity("HTTP Status 500 (Internal Server Error): " + e.getMessage()).
            type("text/plain").build();
    }
}
