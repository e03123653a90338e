/*
 * Under JAX-RS's nearest-supertype rule, this mapper only catches a Throwable that no more
 * specific mapper handles. It logs the error as a warning and answers with a plain-text 500
 * response carrying the message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.logging.EvoLogger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ThrowableMapper implements ExceptionMapper<Throwable>
{
    @Override
    public Response toResponse(Throwable e)
    {
        EvoLogger.warning(e.getMessage(), e);

        return Response.status(500).
            entity("HTTP Status 500 (Internal Server Error): " + e.getMessage()).
            type("text/plain").build();
    }
}
