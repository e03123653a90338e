/*
 * Turns a bean-validation ConstraintViolationException into a plain-text 409 Conflict response.
 * The body is the localized conflict heading followed by every violation message. The exception is
 * logged as a warning before the response is built.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This class is used to map any ConstraintViolationExceptions to a proper HTTP
 * error response 409 - conflict.
 */
@Provider
public class ConstraintViolationExceptionMapper implements
        ExceptionMapper<ConstraintViolationException>
{

   /*
    * (non-Javadoc)
    *
    * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
    */
   @Override
   public Response toResponse(ConstraintViolationException e)
   {
      EvoLogger.warning(e.getMessage(), e);

      // Collect all constraint violation messages
      Set<ConstraintViolation<?>> violations = e.getConstraintViolations();
      // Messages are joined one per line in the set's iteration order. For violations "name
      // required" and "size too large" the body ends ": name required\nsize too large"; an empty
      // set leaves nothing after the colon and space.
      String completeMessage = violations.stream()
                                         .map(ConstraintViolation::getMessage)
                                         .collect(Collectors.joining("\n"));

      return Response.status(Status.CONFLICT)
                     .entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + completeMessage)
                     .type(MediaType.TEXT_PLAIN)
                     .build();
   }
}
