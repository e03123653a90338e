/*
 * Maps EntityNotFoundException to a plain-text 404 Not Found after logging it as a warning.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.logging.EvoLogger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class EntityNotFoundExceptionMapper implements ExceptionMapper<EntityNotFoundException>
{

   @Override
   public Response toResponse(EntityNotFoundException e)
   {
      EvoLogger.warning(e.getMessage(), e);

      // The heading is a fixed English string with the exception message appended, the same body
      // format NotFoundExceptionMapper gives the JAX-RS NotFoundException.
      return Response.status(Status.NOT_FOUND.getStatusCode())
                     .entity("HTTP Status 404 (Not Found): " + e.getMessage())
                     .type(MediaType.TEXT_PLAIN)
                     .build();
   }
}
