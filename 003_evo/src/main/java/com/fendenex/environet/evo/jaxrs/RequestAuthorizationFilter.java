/*
 * Decides whether the logged-in session user may perform a request, throwing
 * NotAuthorizedException when not. Requests with no session principal, and paths under
 * authentication, pass untouched. Tenants are refused everything. Other users may always read,
 * while writes (PUT, POST, DELETE, PATCH) are refused during a backup or a restart, then allowed
 * for read-write users and for a few listed path and method pairs. It runs after
 * RequestAuthenticationFilter because of its higher priority value.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.system.svc.BackupService;
import com.fendenex.environet.evo.user.svc.UserService;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;

@Priority(5)
@Provider
public class RequestAuthorizationFilter implements ContainerRequestFilter
{

   @Autowired
   private UserService userService;
   
   @Context
   private HttpServletRequest servletRequest;

   @Override
   public void filter(ContainerRequestContext containerRequest) throws WebApplicationException
   {
      final String path = containerRequest.getUriInfo()
                                          .getPath();
      final String requestMethod = containerRequest.getMethod();
      UserPrincipal userPrincipal = userService.getUserPrincipalFromSession(servletRequest.getSession());
      // Stripping the leading version segment lets the prefix checks below work for any API
      // version; "v3/alarms/12" becomes "alarms/12".
      String pathNoApiId = path.replaceFirst("^v\\d+/", "");
      
      if(userPrincipal != null && ! pathNoApiId.startsWith("authentication"))
      {
         UserDto userDto = userPrincipal.getNiagaraUser();
         
         boolean hasPermission = true;
         
         // Tenant users get no access through this filter, not even GET.
         if(userService.isTenant(userDto))
         {
            hasPermission = false;
         }
         else if("PUT".equalsIgnoreCase(requestMethod) 
               || "POST".equalsIgnoreCase(requestMethod) 
               || "DELETE".equalsIgnoreCase(requestMethod)
               || "PATCH".equalsIgnoreCase(requestMethod))
         {
            // Writes start denied and are granted only by one of the branches below. The branches
            // are tried in order and the first match decides, and paths are compared by prefix, so
            // "users/5" counts as "users".
            hasPermission = false;
            
            // During a backup only PUT is blocked, and job-batch paths are exempt; a POST or
            // DELETE during a backup falls through to the later checks.
            if(BackupService.IS_BACKUP_IN_PROGRESS && !pathNoApiId.startsWith("job-batch") && "PUT".equalsIgnoreCase(requestMethod))
            {
               EvoLogger.warning("Preventing request during system backup '"
                     + requestMethod
                     + " "
                     + containerRequest.getUriInfo()
                                       .getPath() + "'");
            }
            else if(StationService.IS_RESTART_IN_PROGRESS)
            {
               // A restart blocks every write, even from read-write users, because this branch is
               // tested before isReadWrite.
               EvoLogger.warning("Preventing write to system while restart is in progress '"
                     + requestMethod
                     + " "
                     + containerRequest.getUriInfo()
                                       .getPath() + "'");
            }
            else if(userService.isReadWrite(userDto))
            {
               hasPermission = true;
            }
            else if(pathNoApiId.startsWith("alarms") && "PUT".equalsIgnoreCase(requestMethod) && userService.isReadAck(userDto))
            {
               // read acks can always edit alarms
               hasPermission = true;
            }
            else if(pathNoApiId.startsWith("users") && "PUT".equalsIgnoreCase(requestMethod))
            {
               // any users can edit their data and change passwords
               hasPermission = true;
            }
            else if(pathNoApiId.startsWith("cached-query-filter")  && "POST".equalsIgnoreCase(requestMethod))
            {
               // any users can save or clear cached query filters
               hasPermission = true;
            }
            else if((pathNoApiId.startsWith("reports/preview") || pathNoApiId.startsWith("reportlets/preview")) && "POST".equalsIgnoreCase(requestMethod))
            {
               // any users can preview reports and reportlets
               hasPermission = true; 
            }
         }
         
         if(!hasPermission)
         {
            // A user with no permission set is logged as "<not set>" rather than failing on a
            // null.
            String permission = userDto.getUserPermission() != null ? userDto.getUserPermission().name() : "<not set>";
            EvoLogger.warning("User '"
                  + userPrincipal.getName()
                  + "' with permission '"
                  + permission
                  + "' does not have permission for the request '"
                  + requestMethod
                  + " "
                  + containerRequest.getUriInfo()
                                    .getPath()
                  + "'");
            // The message key is chosen per user, and NotAuthorizedExceptionMapper turns the
            // exception into a 409 response.
            throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(userDto));
         }
      }
   }
}
