/*
 * Maps the JPA OptimisticLockException, raised when a stale version is written, to a plain-text
 * 409 Conflict after a warning log.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import javax.persistence.OptimisticLockException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This class is used to map any OptimisticLockExceptions to a proper HTTP
 * error response 409 - conflict.
 */
@Provider
public class OptimisticLockExceptionMapper implements ExceptionMapper<OptimisticLockException>
{

   /* (non-Javadoc)
    * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
    */
   @Override
   public Response toResponse(OptimisticLockException e)
   {
      EvoLogger.warning(e.getMessage(), e);

        // The exception's own text is only logged. The client gets the localized conflict heading
        // plus the fixed stale-lock message, so every concurrent-edit clash reads the same
        // whatever entity or version was involved.
        return Response.status(Status.CONFLICT.getStatusCode())
                .entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + LocaleService.formatMessage(MessageKeys.GENERAL_STALE_OPTIMISTIC_LOCK))
                .type(MediaType.TEXT_PLAIN)
                .build();
   }
}
