/*
 * Manages LDAP user prototypes over REST, keyed by prototype name. It supports list, get, create,
 * update and delete, plus batch update and delete on the collection, all delegated to
 * LdapUserPrototypeService. Every single prototype returned to the client, including each entry of
 * the list, gets a self link from restLinkBuilder pointing at the by-name GET. Batch operations
 * build their filter with the NoPaging query builder and return the service's BatchResultDto. Null
 * request bodies are rejected with LDAP_USER_PROTOTYPE_NULL_DEFINITION before the service is
 * called.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import static com.fendenex.environet.evo.locale.svc.MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.admin.svc.LdapUserPrototypeService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/ldap-user-prototypes")
@RequiredArgsConstructor
public class LdapUserPrototypeResource
{
    private final LdapUserPrototypeService ldapUserPrototypeService;
    /**
     * The builder is tied to this class and the method name getLdapUserPrototype, so renaming that
     * method or its path breaks the links. The field is initialised inline, so Lombok's
     * required-args constructor leaves it out and injects only the service.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getLdapUserPrototype");

    @GET
    @Produces(APPLICATION_JSON)
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(@Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<LdapUserPrototypeDto> queryResult = ldapUserPrototypeService.getLdapUserPrototypes(query);
        // Links are added in place to the service's result objects before the page is returned,
        // one per prototype, using each prototype's own name.
        for (LdapUserPrototypeDto ldapUserPrototypeDto : queryResult.getResults())
        {
            ldapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName()));
        }
        return queryResult;
    }

    @GET
    @Path("/{prototype-name}")
    @Produces(APPLICATION_JSON)
    public LdapUserPrototypeDto getLdapUserPrototype(@PathParam(value = "prototype-name") String prototypeName, @Context UriInfo uriInfo)
    {
        LdapUserPrototypeDto ldapUserPrototypeDto = ldapUserPrototypeService.getLdapUserPrototype(prototypeName);
        // The service signals an unknown name by returning null, which becomes
        // EntityNotFoundException with the requested name in the message.
        if (ldapUserPrototypeDto == null)
        {
            throw new EntityNotFoundException("A prototype with the prototype name '" + prototypeName + "' was not found.");
        }
        ldapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName()));
        return ldapUserPrototypeDto;
    }

    @PUT
    @AuditLog
    @Path("/{prototype-name}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public LdapUserPrototypeDto updateLdapUserPrototype(@PathParam(value = "prototype-name") String prototypeName, LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo)
    {
        // An empty or missing JSON body arrives as null and is rejected here rather than passed to
        // the service.
        if (ldapUserPrototypeDto == null)
        {
            throw new InvalidParameterException(LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
        LdapUserPrototypeDto updatedLdapUserPrototypeDto = ldapUserPrototypeService.updateLdapUserPrototype(prototypeName, ldapUserPrototypeDto);
        // The link uses the name on the returned DTO, not the path parameter, so if the service's
        // result carries a different name the link follows the result.
        updatedLdapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, updatedLdapUserPrototypeDto.getPrototypeName()));
        return updatedLdapUserPrototypeDto;
    }

    @PUT
    @AuditLog
    @Produces(APPLICATION_JSON)
    public BatchResultDto updateUserPrototypes(LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo)
    {
        if (ldapUserPrototypeDto == null)
        {
            throw new InvalidParameterException(LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
        // This uses the NoPaging variant of the builder, like the collection DELETE, instead of
        // the paged builder used for listing; the service applies the one DTO to the prototypes
        // selected by this query.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return ldapUserPrototypeService.updateLdapUserPrototypes(ldapUserPrototypeDto, query);
    }

    @POST
    @AuditLog
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo)
    {
        if (ldapUserPrototypeDto == null)
        {
            throw new InvalidParameterException(LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
        LdapUserPrototypeDto createdLdapUserPrototypeDto = ldapUserPrototypeService.
                createLdapUserPrototype(ldapUserPrototypeDto);
        // One link object serves as the body's self link and as the source of the Location header,
        // so both always agree.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdLdapUserPrototypeDto.getPrototypeName());
        createdLdapUserPrototypeDto.addLink(selfLinkDto);
        // URI.create throws IllegalArgumentException if the href is not a valid URI; otherwise the
        // response is 201 with the created prototype as the body.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdLdapUserPrototypeDto).build();
    }

    @DELETE
    @AuditLog
    @Produces(APPLICATION_JSON)
    public BatchResultDto deleteLdapUserPrototypes(@Context UriInfo uriInfo)
    {
        // The delete set is chosen only by query parameters; the outcome per prototype comes back
        // in the BatchResultDto.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return ldapUserPrototypeService.deleteLdapUserPrototypes(query);
    }

    @DELETE
    @AuditLog
    @Path("/{prototype-name}")
    public void deleteLdapUserPrototype(@PathParam(value = "prototype-name") String prototypeName)
    {
        // A void JAX-RS method answers 204 No Content; what happens for an unknown name is up to
        // the service.
        ldapUserPrototypeService.deleteLdapUserPrototype(prototypeName);
    }
}
