/*
 * Maps CsvParseException to a plain-text 409 Conflict response, logging it as a warning first.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CsvParseExceptionMapper implements ExceptionMapper<CsvParseException>
{

   @Override
   public Response toResponse(CsvParseException e)
   {
      EvoLogger.warning(e.getMessage(), e);
      // The body pairs the localized conflict heading with the exception's localized message, the
      // same shape the invalid-parameter and not-authorized mappers produce.
      return Response.status(Status.CONFLICT.getStatusCode())
                     .entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + e.getLocalizedMessage())
                     .type(MediaType.TEXT_PLAIN)
                     .build();
   }
}
