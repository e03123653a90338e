/*
 * Serves the BACnet configuration and its router routing table over REST under a versioned
 * bacnet-config path, delegating every operation to BacnetConfigurationService. Adding or deleting
 * a routing entry first changes the table. It then rebuilds a Query from the same request's query
 * parameters and returns the matching routing-table result, so the client receives the refreshed
 * table in the same response. Any exception during add is reported as BACNET_ROUTER_WRONG_ADDRESS,
 * and any exception during delete as BACNET_INVALID_OBJECT_ID. Device discovery is a bodyless
 * trigger.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import static com.fendenex.environet.evo.locale.svc.MessageKeys.BACNET_INVALID_OBJECT_ID;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.BACNET_ROUTER_WRONG_ADDRESS;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.admin.svc.BacnetConfigurationService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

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
@Path("/{v: v\\d+}/bacnet-config")
@RequiredArgsConstructor
public class BacnetConfigurationResource
{

    private final BacnetConfigurationService bacnetConfigService;

    @GET
    @Produces(APPLICATION_JSON)
    public BacnetConfigurationDto getNiagaraConfiguration()
    {
        return bacnetConfigService.getBacnetConfiguration();
    }

    @GET
    @Path("/routing-table")
    @Produces(APPLICATION_JSON)
    public QueryResult<BacnetRouterEntryDto> getBacnetRoutingTable(@Context UriInfo uriInfo)
    {
        // The multi-valued query parameters are reduced to a single-value map and built into the
        // Query that the service applies to the routing table.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return bacnetConfigService.getBacnetRoutingTable(query);
    }

    @POST
    @AuditLog
    @Path("/routing-table")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response addBacnetRouterTable(@Valid BacnetRouterEntryDto entryDto,
                                         @Context UriInfo uriInfo)
    {
        // The try covers the add and the following re-query, so a failure in either one surfaces
        // to the client as the wrong-address error carrying the submitted entry.
        try
        {
            bacnetConfigService.addBacnetRouterEntry(entryDto);

            Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

            QueryResult<BacnetRouterEntryDto> bacnetRoutingTable = bacnetConfigService.getBacnetRoutingTable(query);
            // Responds 201 with the base URI as Location; the body is the refreshed routing table,
            // not the single entry that was added.
            return Response.created(uriInfo.getBaseUri()).entity(bacnetRoutingTable).build();
        } catch (Exception e) {
            throw new InvalidParameterException(BACNET_ROUTER_WRONG_ADDRESS, entryDto);
        }
    }

    @DELETE
    @AuditLog
    @Path("/routing-table/{bacnet-router-dnet}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response deleteBacnetRouterTable(@PathParam(value = "bacnet-router-dnet") String routerDnet,
                                           @Context UriInfo uriInfo)
    {
        // As with add, a failure in the delete or in the re-read afterwards turns into the same
        // not-found error.
        try
        {
            // The dnet path segment is passed as the raw string; any parsing or lookup happens in
            // the service.
            bacnetConfigService.deleteBacnetRouterEntry(routerDnet);

            Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

            QueryResult<BacnetRouterEntryDto> bacnetRoutingTable = bacnetConfigService.getBacnetRoutingTable(query);
            // Response.ok takes an entity, so the base URI is set as the body first and then
            // replaced by the routing table in the entity call.
            return Response.ok(uriInfo.getBaseUri()).entity(bacnetRoutingTable).build();
        } catch (Exception e) {
            // The message key's name() is used as the message text, and the original exception is
            // kept as the cause.
            throw new EntityNotFoundException(BACNET_INVALID_OBJECT_ID.name(), e);
        }
    }

    @POST
    @AuditLog
    @Path("/routing-table/device-discovery")
    @Consumes(APPLICATION_JSON)
    public Response triggerDeviceDiscovery(@Context UriInfo uriInfo)
    {
        bacnetConfigService.triggerDeviceDiscovery();
        // Here Response.ok's argument stays as the entity, so the base URI itself is the response
        // body.
        return Response.ok(uriInfo.getBaseUri()).build();

    }

    @PUT
    @AuditLog
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto)
    {
        // The DTO goes to the service without @Valid, and the service's returned configuration is
        // what the client receives.
        return bacnetConfigService.updateBacnetConfiguration(bacnetConfigurationDto);
    }
}
