/*
 * Serves custom field domains over a versioned REST path with listing, fetch by id, create, update
 * and delete, each delegating to CustomFieldDomainService. JSON results get a self link from a
 * RestLinkBuilder aimed at the getCustomFieldDomain handler. Creation answers 201 with that link's
 * href as its Location.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CustomFieldDomainDto;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/custom-field-domains")
@RequiredArgsConstructor
public class CustomFieldDomainResource {
    private final CustomFieldDomainService customFieldDomainService;
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getCustomFieldDomain");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<CustomFieldDomainDto> getCustomFieldDomains(@Context UriInfo uriInfo) {
        // As in the other list endpoints, parameters are flattened to one value per key and then
        // parsed into a paged Query.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<CustomFieldDomainDto> queryResult = customFieldDomainService.getCustomFieldDomains(query);
        for (CustomFieldDomainDto customFieldDomainDto : queryResult.getResults()) {
            // Each domain on the page is linked by its own id. An empty page is returned
            // unchanged.
            customFieldDomainDto.addLink(restLinkBuilder.getLink(uriInfo, customFieldDomainDto.getId()));
        }
        return queryResult;
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public CustomFieldDomainDto getCustomFieldDomain(@PathParam("id") String id, @Context UriInfo uriInfo) {
        // The id goes to the service exactly as received. A null result becomes
        // EntityNotFoundException, which quotes that id.
        CustomFieldDomainDto customFieldDomainDto = customFieldDomainService.getCustomFieldDomain(id);
        if (customFieldDomainDto == null) {
            throw new EntityNotFoundException("A custom field domain with the ID '" + id + "' was not found.");
        }
        customFieldDomainDto.addLink(restLinkBuilder.getLink(uriInfo, customFieldDomainDto.getId()));
        return customFieldDomainDto;
    }

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCustomFieldDomain(@Valid CustomFieldDomainDto template, @Context UriInfo uriInfo) {
        // A request without a body is rejected here, before any service call.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }
        CustomFieldDomainDto customFieldDomainDto = customFieldDomainService.createCustomFieldDomain(template);
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, customFieldDomainDto.getId());
        customFieldDomainDto.addLink(selfLinkDto);
        // Unlike the control group resource, this Location URI is made with URI.create directly
        // from the link's href.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(customFieldDomainDto).build();
    }

    @PUT
    @AuditLog
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CustomFieldDomainDto updateCustomFieldDomain(
            @PathParam("id") String id, @Valid CustomFieldDomainDto template, @Context UriInfo uriInfo) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }
        // The path id overwrites any id in the body, so PUT /v1/custom-field-domains/7 with body
        // id 9 updates domain 7. No existence check is made here, so that is left to the service.
        template.setId(id);
        CustomFieldDomainDto customFieldDomainDto = customFieldDomainService.updateCustomFieldDomain(template);
        customFieldDomainDto.addLink(restLinkBuilder.getLink(uriInfo, customFieldDomainDto.getId()));
        return customFieldDomainDto;
    }

    @DELETE
    @AuditLog
    @Path("/{id}")
    public void deleteCustomFieldDomain(@PathParam("id") String id) {
        // The id goes straight to the service with no lookup first. A normal return yields an
        // empty 204 response.
        customFieldDomainService.deleteCustomFieldDomain(id);
    }
}
