package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * This class provides rest support for login, logout and getting the current logged in user info.
 */
@Controller
@AllArgsConstructor
@Path("/{v: v\\d+}/authentication")
public class AuthenticationResource
{
   private final UserService userService;

   /**
    * Returns the current logged in user info.
    * @param request the request to get the user info from
    * @return UserDto of the current logged in user
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public UserDto getCurrentUser(@Context HttpServletRequest request)
   {
      // Null is returned when there is no session user or when the principal is not a
      // UserPrincipal.
      UserDto userDto = null;
      if(request.getUserPrincipal() != null &&
         request.getUserPrincipal() instanceof UserPrincipal)
      {
         userDto = ((UserPrincipal) request.getUserPrincipal()).getNiagaraUser();
      }
      return userDto;
   }

   /**
    * @param userName the user name
    * @param password the user password
    * @param request  the servlet request for the login
    * @return 204 status - if the user name and password is correct. Or 401 status - UnAuthorized!
    */
   @POST
   @AuditLog(isLogIn = true, logText = "Authentication is successfully. A new session Id was generated")
   @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
   public Response login(@FormParam("username") String userName, @FormParam("password") String password,
                         @Context HttpServletRequest request)
   {
      boolean authorized = false;

      // Any previous session is logged out and a session is ensured before login, so the session
      // added to the map below is the one the login belongs to.
      try
      {
         // call logout on any existing session
         userService.logoutUser(request);
         request.getSession(true);
         // A wrong user name or password makes this throw ServletException, which ends in the 401
         // below.
         request.login(userName, password);
         // add session id to map when logging in
         userService.addSessionToMap(request.getSession());

         // A login that succeeds with a principal that is not a UserPrincipal still returns 401,
         // although the session was already added to the map.
         if(request.getUserPrincipal() != null &&
            request.getUserPrincipal() instanceof UserPrincipal)
         {
            authorized = true;
            userService.updateUserSessionData(request);
         }
      }
      catch(ServletException e)
      {
         // invalid login - fall through and return 401 status
      }
      if(authorized)
      {
         return Response.noContent()
                        .build();
      }
      return Response.status(Response.Status.UNAUTHORIZED)
                     .build();
   }

   @DELETE
   @AuditLog
   public Response logout(@Context HttpServletRequest request)
   {
      // Returns 204 whenever logoutUser returns, whether or not anyone was logged in.
      userService.logoutUser(request);
      return Response.noContent()
                     .build();
   }
}
