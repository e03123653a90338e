/*
 * Manages LDAP user prototypes under /ldap-user-prototypes. Listing and bulk deletion work on a
 * query built from the request parameters, while reading, updating and deleting a single prototype
 * use the name in the path. Every call goes to static methods of LdapUserPrototypeService, so the
 * resource holds no state. Create and update first pass the body through validatePrototypeNotNull;
 * the path name is passed on as given. The injected Niagara Context is forwarded by the list,
 * read, update and bulk delete handlers, but not by create or single delete.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.admin.svc.LdapUserPrototypeService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/ldap-user-prototypes")
public class LdapUserPrototypeResource implements BaseResource {

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(@javax.ws.rs.core.Context NiagaraRequestDto request,
                                                                   @javax.ws.rs.core.Context Context context) {
        // Generate the query from the request query parameters
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        // The bulk delete builds its query the same way, so one set of query parameters selects
        // the same prototypes whether sent with GET or DELETE.
        return LdapUserPrototypeService.getLdapUserPrototypes(query, context);
    }

    @GET
    @Path("/{prototype-name}")
    @Produces(MediaType.APPLICATION_XML)
    public LdapUserPrototypeDto getLdapUserPrototype(@PathParam("prototype-name") String prototypeName,
                                                     @javax.ws.rs.core.Context Context context) {
        // No null or blank check on the name here; whatever the path holds goes to the service.
        return LdapUserPrototypeService.getLdapUserPrototype(prototypeName, context);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    public LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto) {
        validatePrototypeNotNull(ldapUserPrototypeDto);
        // Create takes no path name, so which prototype is made is decided by the body and the
        // service.
        return LdapUserPrototypeService.createLdapUserPrototype(ldapUserPrototypeDto);
    }

    @PUT
    @Path("/{prototype-name}")
    @Produces(MediaType.APPLICATION_XML)
    public LdapUserPrototypeDto updateLdapUserPrototype(@PathParam("prototype-name") String prototypeName,
                                                        LdapUserPrototypeDto ldapUserPrototypeDto,
                                                        @javax.ws.rs.core.Context Context context) {
        validatePrototypeNotNull(ldapUserPrototypeDto);
        // Validation covers only the body; the path name selecting the prototype is forwarded
        // untouched together with the caller's context.
        return LdapUserPrototypeService.updateLdapUserPrototype(prototypeName, ldapUserPrototypeDto, context);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_XML)
    public BatchResultDto deleteLdapUserPrototypes(@javax.ws.rs.core.Context NiagaraRequestDto request,
                                                    @javax.ws.rs.core.Context Context context) {
        // Generate the query from the request query parameters
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        // Unlike the single delete, this returns a BatchResultDto from the service describing the
        // batch.
        return LdapUserPrototypeService.deleteLdapUserPrototypes(query, context);
    }

    @DELETE
    @Path("/{prototype-name}")
    @Produces(MediaType.APPLICATION_XML)
    public void deleteLdapUserPrototype(@PathParam("prototype-name") String prototypeName) {
        LdapUserPrototypeService.deleteLdapUserPrototype(prototypeName);
    }

    /**
     * Guard shared by create and update; its message key is specific to prototypes, so the error
     * differs from the one the LDAP configuration resource raises.
     */
    private void validatePrototypeNotNull(LdapUserPrototypeDto ldapUserPrototypeDto) {
        if (ldapUserPrototypeDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }
    }

}
