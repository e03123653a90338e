/*
 * Rejects unauthenticated JAX-RS requests with 403 Forbidden, letting through only the versioned
 * authentication path and GET on the system-status path. During a restore or station restart it
 * also rejects the authentication path itself, so no login happens then. Its priority of 2 puts it
 * ahead of RequestAuthorizationFilter at 5, since JAX-RS runs request filters in ascending
 * priority order.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.system.svc.RestoreService;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(2)
public class RequestAuthenticationFilter implements ContainerRequestFilter
{

   static final String AUTHENTICATION_RESOURCE_PATH = "/authentication";
   public static final String SYSTEM_STATUS_PATH = "/system-status";
   
   @Context
   private UriInfo uriInfo;
   @Context
   private SecurityContext securityContext;
   
   /*
    * (non-Javadoc)
    * 
    * @see javax.ws.rs.container.ContainerRequestFilter#filter(javax.ws.rs.container.ContainerRequestContext)
    */
   @Override
   public void filter(ContainerRequestContext containerRequest) throws WebApplicationException
   {
      // Abort the request with a 403 Forbidden if user is not authenticated        
      if(isAuthenticationRequired() && ! isAuthenticationBypass(containerRequest))
      {
         containerRequest.abortWith(Response.status(Status.FORBIDDEN)
               .build());
      }
      // The authentication path is never rejected by the check above, so within this filter this
      // is the only place a call to it is refused.
      if((RestoreService.IS_RESTORE_IN_PROGRESS || StationService.IS_RESTART_IN_PROGRESS)
            && getPath().matches("/v\\d+" + AUTHENTICATION_RESOURCE_PATH))
      {
         containerRequest.abortWith(Response.status(Status.FORBIDDEN)
               .build());
      }
   }

   private boolean isAuthenticationRequired()
   {
      boolean isAuthenticationRequired = false;
      // String.matches needs the whole path to match, so "/v1/authentication" counts but
      // "/v1/authentication/extra" does not and still needs the role.
      if(!(securityContext.isUserInRole("EnvironetUser")
            || getPath().matches("/v\\d+" + AUTHENTICATION_RESOURCE_PATH)))
      {
         isAuthenticationRequired = true;
      }
      return isAuthenticationRequired;
   }

   private boolean isAuthenticationBypass(ContainerRequestContext containerRequest)
   {
      return getPath().matches("/v\\d+" + SYSTEM_STATUS_PATH) && containerRequest.getMethod().equals("GET");
   }
   
   private String getPath()
   {
      // Prefixing a slash when it is missing lets the slash-anchored patterns match;
      // "v2/system-status" becomes "/v2/system-status".
      String path = uriInfo.getPath();
      if(!path.startsWith("/"))
      {
         path = "/" + path;
      }
      return path;
   }

}
