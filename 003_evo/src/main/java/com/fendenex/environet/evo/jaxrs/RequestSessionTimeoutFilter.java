package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.util.Date;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This filter retrieves the user principal from the HTTP session and then stores it
 * in a thread local variable that is accessible through the {@link com.fendenex.environet.evo.EvoContext} class
 * (for use by various authenication algorithms). It also sets the value for the HTTP session's max inactive interval
 * based on the value provided by the user service for the corresponding niagara user.
 *
 */
@Priority(4)
@Provider
public class RequestSessionTimeoutFilter implements ContainerRequestFilter
{
    /**
     * Injected by Spring, not by the JAX-RS runtime, so the provider must be wired through Spring
     * for this to be non-null.
     */
    @Autowired
    private UserService userService;
    
    /**
     * The header's presence alone marks a request as a poll; its value is never read.
     */
    private static final String POLLING_HEADER = "Environet-Poll";
    
    @Context
    private HttpServletRequest servletRequest;
    
    @Override
    public void filter(ContainerRequestContext containerRequest) throws WebApplicationException
    {
        // getSession() creates a session when none exists, so session is never null here.
        HttpSession session = servletRequest.getSession();
        
        // Get the user principal object from the session (null if no session)
        UserPrincipal userPrincipal = userService.getUserPrincipalFromSession(session);
        
        if (userPrincipal == null) {
            // Reset the UserPrincipal to catch the logout scenario in which the session (and all the associated values)
            // have been destroyed.
            EvoContext.resetUserPrincipal();
        } else {
            // Set the user principal for the current request
            EvoContext.setUserPrincipal(userPrincipal);

            // Set on every branch that reaches setMaxInactiveInterval; the forbidden branch
            // returns before using it.
            int maxInactiveIntervalSeconds;

            // Get the niagara user corresponding with the user principal
            UserDto userDto = userPrincipal.getNiagaraUser();
            // The user is accepted only when an expiration date is absent, at or before the epoch,
            // or still in the future; an epoch or earlier date is treated as "never expires",
            // while any other past date leads to a 403.
            if (userDto != null && (userDto.getExpiration() == null || userDto.getExpiration().getTime() <= new Date(0).getTime() || userDto.getExpiration().getTime() >= System.currentTimeMillis())) {
                // Get the number of seconds (if any) providing the maximum non-activity period before the session expires.
                maxInactiveIntervalSeconds = userService.getMaxInactiveIntervalSeconds(userDto);

                // Polling requests must not extend the session, so keep only the time that remains since the last access
                if (maxInactiveIntervalSeconds > 0 && servletRequest.getHeader(POLLING_HEADER) != null) {
                    // The last access time is read before this request's timeout is set, so a poll
                    // does not restart the idle countdown.
                    long lastAccessedTime = session.getLastAccessedTime();
                    long currentTime = System.currentTimeMillis();
                    // Remaining seconds are the current interval minus the idle time. For example,
                    // a 1800 second interval with 600 seconds since the last access leaves 1200
                    // seconds.
                    int tempMaxInactiveIntervalSeconds = session.getMaxInactiveInterval() - (int) ((currentTime - lastAccessedTime) / 1000L);
                    // Never hand a zero or negative value to the session, as that would disable the timeout
                    maxInactiveIntervalSeconds = tempMaxInactiveIntervalSeconds <= 0 ? 1 : tempMaxInactiveIntervalSeconds;
                }
            }
            else {
                //this user is not supposed to be logged in currently, throw a 403 error
                containerRequest.abortWith(Response.status(Response.Status.FORBIDDEN).build());
                //invalidate the user's session so there's no trace of their user object
                session.invalidate();
                // Returning here skips setting the timeout on a session that has just been
                // invalidated.
                return;
            }

            // Set the session timeout period for the user
            session.setMaxInactiveInterval(maxInactiveIntervalSeconds);
        }
    }
}
