/*
 * Exposes user accounts over a JAX-RS `/users` endpoint that returns XML, handing each call
 * straight to the static `UserService` methods. List and bulk-delete requests share one path: the
 * request's query parameters become a `Query` through `QueryBuilder`, and that query goes to the
 * service with the Niagara `Context`. Create and update reject a missing request body with
 * `InvalidParameterException` before the service is reached.
 */
package com.fendenex.environet.niagara.system.jaxrs;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.niagara.jaxrs.BaseResource;
import com.fendenex.environet.niagara.system.svc.UserService;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/users")
public class UserResource implements BaseResource {
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public QueryResult<UserDto> getUsers(@javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context cx) {
        // Filtering is driven only by the request's query parameters, and the same conversion
        // feeds `deleteUsers`.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return UserService.getUsers(query, cx);
    }

    @GET
    @Path("/{userName}")
    @Produces(MediaType.APPLICATION_XML)
    public UserDto getUser(@PathParam("userName") String userName, @javax.ws.rs.core.Context Context cx) {
        return UserService.getUser(userName, cx);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    public UserDto createUser(UserDto userDto) {

        // A request with no body arrives as `null`, so it is stopped here with
        // `USER_NULL_DEFINITION` rather than inside the service.
        if (userDto == null) {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        return UserService.createUser(userDto);
    }

    @PUT
    @Path("/{user-name}")
    @Produces(MediaType.APPLICATION_XML)
    public UserDto updateUser(@PathParam("user-name") String userName, UserDto user, @javax.ws.rs.core.Context Context cx) {

        // The user to change is chosen by the path segment, while the body supplies the new
        // values.
        if (user == null) {
            throw new InvalidParameterException(MessageKeys.USER_NULL_DEFINITION);
        }

        return UserService.updateUser(userName, user, cx);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_XML)
    public BatchResultDto deleteUsers(@javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context cx) {
        // The same parameters that filter `getUsers` select which users are removed here, and the
        // outcome comes back as a `BatchResultDto`.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return UserService.deleteUsers(query, cx);
    }

    @DELETE
    @Path("/{user-name}")
    @Produces(MediaType.APPLICATION_XML)
    public void deleteUser(@PathParam("user-name") String userName) {
        // Unlike the other methods, no `Context` is passed, and the `void` return gives an empty
        // response.
        UserService.deleteUser(userName);
    }

}
