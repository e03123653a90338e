/*
 * Serves maintenance events over REST under a versioned path, handing each operation to
 * MaintenanceService and returning its DTOs. Query parameters are flattened to one value per name
 * and turned into a Query: the list read builds a paged one, while bulk update and bulk delete
 * build one without paging. The single read, the list entries, create and single update each get a
 * self link from the shared RestLinkBuilder, built from the event UUID. Write methods carry
 * AuditLog annotations whose property paths name method parameters.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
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

import java.net.URI;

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
 * The leading path segment must look like v followed by digits (v1, v2); the matched value is
 * never read in this class.
 */
@Controller
@Path("/{v: v\\d+}/maintenance-events")
@RequiredArgsConstructor
public class MaintenanceResource {

    private final MaintenanceService maintenanceService;

    /**
     * The link target is the method name as a string, so renaming getMaintenanceEvent means
     * changing this literal too; the compiler will not catch a mismatch.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getMaintenanceEvent");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(@Context UriInfo uriInfo)
    {
        // Multi-valued query parameters are collapsed to one value per name before the paged Query
        // is built.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<MaintenanceEventDto> qr = maintenanceService.getMaintenanceEvents(query);
        // Links are added to the DTOs inside the returned result in place, so the caller receives
        // them already decorated.
        qr.getResults().forEach(e -> e.addLink(restLinkBuilder.getLink(uriInfo, e.getUuid())));

        return qr;
    }

    @GET
    @Path("/{event-uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public MaintenanceEventDto getMaintenanceEvent(@PathParam("event-uuid") String uuid, @Context UriInfo uriInfo)
    {
        // Checks run in order: a null or empty id gives the missing-UUID error, then a malformed
        // one gives the invalid-UUID error with the value; the service is reached only with a
        // well-formed UUID.
        if( uuid == null || uuid.isEmpty() )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
        }
        if( !CommonUtils.isValidUUID(uuid) )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_UUID, uuid);
        }
        MaintenanceEventDto eventDto = maintenanceService.getMaintenanceEvent(uuid);
        // A null from the service means no such event and is turned into a not-found error naming
        // the requested UUID.
        if( eventDto == null )
        {
            throw new EntityNotFoundException("An event with the ID '"+uuid+"' was not found.");
        }

        eventDto.addLink(restLinkBuilder.getLink(uriInfo, eventDto.getUuid()));
        return eventDto;
    }

    /**
     * The logged property path begins with the parameter name maintenanceEventDto, so renaming
     * that parameter should be mirrored in the annotation.
     */
    @POST
    @AuditLog(logText = "Maintenance event named %s was created", loggedProperties = "maintenanceEventDto.title")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createMaintenanceEvent(MaintenanceEventDto maintenanceEventDto, @Context UriInfo uriInfo)
    {
        if( maintenanceEventDto == null )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }
        // The variable is replaced by the DTO the service returns, and the self link is built from
        // that DTO's UUID.
        maintenanceEventDto = maintenanceService.createMaintenanceEvent(maintenanceEventDto);

        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, maintenanceEventDto.getUuid());
        maintenanceEventDto.addLink(selfLinkDto);

        // Answers 201 Created, with the Location header set to the self link's href and the
        // created event as the body.
        return Response
            .created(URI.create(selfLinkDto.getHref()))
            .entity(maintenanceEventDto)
            .build();
    }

    @PUT
    @AuditLog(logText = "Maintenance event with id %s was updated", loggedProperties = "eventUuid")
    @Path("/{event-uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public MaintenanceEventDto updateMaintenanceEvent(@PathParam("event-uuid") String eventUuid, MaintenanceEventDto template, @Context UriInfo uriInfo)
    {
        // The body is checked before the path id; the id is trimmed here, so a whitespace-only id
        // counts as missing, which getMaintenanceEvent does not do.
        if( template == null )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }
        if( eventUuid == null || eventUuid.trim().isEmpty() )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
        }
        if( !CommonUtils.isValidUUID(eventUuid) )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_UUID, eventUuid);
        }

        MaintenanceEventDto eventDto = maintenanceService.updateMaintenanceEvent(template, eventUuid);

        eventDto.addLink(restLinkBuilder.getLink(uriInfo, eventDto.getUuid()));

        return eventDto;
    }

    /**
     * PUT on the collection path itself, with no id segment, applies one template to the events
     * selected by the query parameters and returns a batch summary.
     */
    @PUT
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateMaintenanceEvents(MaintenanceEventDto eventTemplate, @Context UriInfo uriInfo)
    {
        if ( eventTemplate == null )
        {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }

        // Built without paging, unlike the list read.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return maintenanceService.updateMaintenanceEvents(eventTemplate, query);
    }

    /**
     * The path parameter is named event-id here rather than event-uuid; a void return gives the
     * client an empty 204 response.
     */
    @DELETE
    @AuditLog(logText = "Maintenance event with id %s was deleted", loggedProperties = "eventUuid")
    @Path("/{event-id}")
    public void deleteMaintenanceEvent(@PathParam("event-id") String eventUuid)
    {
        maintenanceService.deleteMaintenanceEvent(eventUuid);
    }

    /**
     * DELETE on the collection path removes the events selected by the query parameters, using a
     * Query built without paging.
     */
    @DELETE
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteMaintenanceEvents(@Context UriInfo uriInfo)
    {
        Query qry = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return maintenanceService.deleteMaintenanceEvents(qry);
    }
}
