package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.data.EntityValidationListener;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

/**
 * Validates a request body as it is read when the resource method's parameter carries @Valid (a
 * list element by element), so that a violation reaches ConstraintViolationExceptionMapper.
 */
@Provider
public class ValidatingReaderInterceptor implements ReaderInterceptor
{
   @Override
   public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException
   {
      // The body is read first, so validation sees the finished object; a null body is passed on
      // unvalidated.
      Object entity = context.proceed();
      if (entity != null && Arrays.stream(context.getAnnotations()).anyMatch(Valid.class::isInstance))
      {
         // A collection is checked element by element, skipping null elements; a single object is
         // checked as a one-element list.
         for (Object bean : entity instanceof Collection ? (Collection<?>) entity : List.of(entity))
         {
            if (bean != null)
            {
               new EntityValidationListener().validate(bean);
            }
         }
      }
      return entity;
   }
}
