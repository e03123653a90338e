/*
 * Maps DataSourceException to a plain-text 500 Internal Server Error, logging it at severe level
 * rather than as a warning like the other mappers here.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.logging.EvoLogger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DataSourceExceptionMapper implements ExceptionMapper<DataSourceException>
{

   @Override
   public Response toResponse(DataSourceException e)
   {
      EvoLogger.severe(e.getMessage(), e);

      // Unlike the 409 mappers, the heading is a fixed English string, not a localized message,
      // followed by the exception message.
      return Response.status(Status.INTERNAL_SERVER_ERROR.getStatusCode())
                     .entity("HTTP Status 500 (Internal Server Error): " + e.getMessage())
                     .type(MediaType.TEXT_PLAIN)
                     .build();
   }
}
