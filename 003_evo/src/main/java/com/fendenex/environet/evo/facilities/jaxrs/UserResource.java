/*
 * Serves the versioned user REST endpoints, which address single users by user name rather than by
 * a generated id. Handlers build a Query from the request parameters, delegate to UserService, and
 * attach self links that point at getUser with the user's name. Update and delete calls, both
 * single and bulk, also pass the injected ServletContext to the service.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.net.URI;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * Users are served under the same versioned path pattern as tenants, a "v" followed by digits,
 * then "/users".
 */
@Controller
@RequiredArgsConstructor
@Path("/{v: v\\d+}/users")
public class UserResource {

    /*
     * The UserService is main driver for any service calls used by the UserResource web service tier.
     */
    private final UserService userService;

    /*
     * The RestLinkBuilder assists with the construction of HATEOAS type links that get added to a DTO response.  In 
     * this instance the getUser method is the source of the link.
     */     
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getUser");
    
    @Context
    ServletContext servletContext;

    /*
     * GET operations.  One for getting all users and one for a particular user only.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<UserDto> getUsers(@Context UriInfo uriInfo) {
        
        // All request query parameters become the Query for the user listing, collapsed to one
        // value per name.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<UserDto> queryResult = this.userService.getUsers(query);

        for (UserDto userDto : queryResult.getResults()) {
            // Links are keyed by user name, the same value the getUser path parameter expects.
            userDto.addLink(this.restLinkBuilder.getLink(uriInfo, userDto.getUserName()));
        }

        return queryResult;
    }

    @GET
    @Path("/{user-name}")
    @Produces({MediaType.APPLICATION_JSON})
    public UserDto getUser(@PathParam("user-name") String userName,
                           @Context UriInfo uriInfo) {
    	
    	// The user name from the path goes to the service unchanged. A null result becomes a
    	// not-found error.
    	UserDto userDto = this.userService.getUser(userName);

        if (userDto == null) {
            throw new EntityNotFoundException("A user with the user name '" + userName + "' was not found.");
        }

        userDto.addLink(this.restLinkBuilder.getLink(uriInfo, userDto.getUserName()));

        return userDto;
    }
    /*
     * POST operations.  
     */
    @POST
    @AuditLog(logText = "Username = %s, Permission = %s",
            loggedProperties = {"userDto.userName", "userDto.userPermission"})
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createUser(UserDto userDto,
                                          @Context UriInfo uriInfo) {
    	
    	// A missing JSON body is rejected with the user-definition message before the service is
    	// called.
    	if (userDto == null) {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }
    	
    	//Attempts to create a new user, using the supplied UserDto object.    	
    	UserDto createdUserDto = this.userService.createUser(userDto);
    	
    	LinkDto selfLinkDto = this.restLinkBuilder.getLink(uriInfo, userDto.getUserName());
        userDto.addLink(selfLinkDto);

        // The response is 201 Created, with the self link's href as the Location header and the
        // DTO returned by the service as the body.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdUserDto).build();
 
    }

    /*
     * PUT operations.
     */
    @PUT
    @AuditLog(logText = "The user %s was updated",
            loggedProperties = "userName")
    @Path("/{user-name}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public UserDto updateUser(@PathParam("user-name") String userName,
                                                UserDto userDtoDef,
                                                @Context UriInfo uriInfo) {
    	
    	// The body is checked first. Then the path's user name and the body go to the service as
    	// separate arguments, together with the ServletContext.
    	if (userDtoDef == null) {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        UserDto userDto = this.userService.updateUser(userName, userDtoDef, servletContext);

        userDto.addLink(this.restLinkBuilder.getLink(uriInfo, userDto.getUserName()));

        return userDto;
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto updateUsers(UserDto userDto,
                                          @Context UriInfo uriInfo) {
        // A PUT to the collection applies the given user definition to every user the query
        // parameters select.
        if (userDto == null) {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        // The query is built without paging, so the bulk update covers all matches rather than one
        // page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return this.userService.updateUsers(userDto, query, servletContext);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto deleteUsers(@Context UriInfo uriInfo) {
        // The query parameters select which users to delete, without paging.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));


        return this.userService.deleteUsers(query, servletContext);
    }

    @DELETE
    @AuditLog(logText = "User %s was deleted",
            loggedProperties = "userName")
    @Path("/{user-name}")
    public void deleteUser(@PathParam("user-name") String userName) {
        // The method returns void, so JAX-RS answers a successful delete with 204 No Content. The
        // audit entry records the user name from the path.
        this.userService.deleteUser(userName, servletContext);
    }
}
