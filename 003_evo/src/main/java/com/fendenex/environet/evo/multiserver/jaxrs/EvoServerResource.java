/*
 * Exposes a versioned JAX-RS REST resource for managing evo servers. The resource is a Spring
 * controller, and each endpoint passes its inputs to the single injected EvoServerService and
 * returns that service's result. The endpoints cover listing servers, adding servers in a batch,
 * deleting a server, reading and updating shared credentials, and alarm summaries and
 * acknowledgements. They also cover session ids, floor-plan server ids, reinitialization and an
 * overall status. The @Path template accepts any version segment of the form "v" followed by
 * digits, such as "v1" or "v12".
 */
package com.fendenex.environet.evo.multiserver.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerCredentialsDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersAlarmSummaryDto;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServersQueryResult;
import com.fendenex.environet.evo.multiserver.jaxrs.svc.EvoServerService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/evo-servers")
@RequiredArgsConstructor
public class EvoServerResource {

    /**
     * Set through the constructor that Lombok generates for final fields, so Spring can inject it
     * by constructor.
     */
    private final EvoServerService evoServerService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<EvoServerDto> getEvoServers(@Context final UriInfo uriInfo) {
        // The query is built from the request's own query parameters before any data is fetched.
        final Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // The service returns the complete list of servers. Query.executeQuery then applies the
        // query to that list in memory, rather than the service doing any narrowing.
        final List<EvoServerDto> listEvoServers = evoServerService.getEvoServers();

        return Query.executeQuery(query, listEvoServers);
    }

    @POST
    @AuditLog(loggedProperties = "evoServerDtos.ip", logText = "Evo server(s) with ip(s) %s was/were created")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto addEvoServers(final List<EvoServerDto> evoServerDtos) {
        // A batch result is returned so that each element of the submitted list can report its own
        // outcome instead of the whole call failing together.
        return evoServerService.addEvoServers(evoServerDtos);
    }

    @DELETE
    @AuditLog(logText = "Evo server with id %s was deleted", loggedProperties = "evoServerId")
    @Path("/{evoServerId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteEvoServer(@PathParam("evoServerId") String evoServerId) {
        // The id comes straight from the path segment. Nothing here checks whether the server
        // exists.
        evoServerService.deleteEvoServer(evoServerId);
    }

    @GET
    @Path("/credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public EvoServerCredentialsDto getEvoServersCredentials() {
        return evoServerService.getEvoServersCredentials();
    }

    @PUT
    @AuditLog(logText = "Evo server credentials were updated")
    @Path("/credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public EvoServerCredentialsDto updateEvoServersCredentials(final EvoServerCredentialsDto evoServerCredentialsDto) {
        // Returns whatever the service hands back after the update, not the request body echoed
        // unchanged.
        return evoServerService.updateEvoServersCredentials(evoServerCredentialsDto);
    }

    @GET
    @Path("/alarm-summaries")
    @Produces(MediaType.APPLICATION_JSON)
    public EvoServersQueryResult<EvoServersAlarmSummaryDto> getAlarmSummaries(@QueryParam("id") List<String> ids, @Context final UriInfo uriInfo) throws ExecutionException, InterruptedException {
        // If no "id" parameter is given, JAX-RS supplies an empty list. The query is still built
        // from the full parameter map, and both are forwarded so the service can apply the query
        // to the combined summaries.
        final Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return evoServerService.getAlarmSummaries(ids, query);
    }

    @PUT
    @AuditLog(logText = "Alarm with source %s was acknowledged on evo server with id %s", loggedProperties = {"alarmDto.source", "evoServerId"})
    @Path("/alarms/{evo-server-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public AlarmSummaryDto acknowledgeAlarms(@PathParam("evo-server-id") final String evoServerId,
                                             final AlarmDto alarmDto,
                                             @Context final UriInfo uriInfo) {
        // The request UriInfo is passed down as well as the path id and body, so the service has
        // access to request details.
        return evoServerService.acknowledgeAlarms(evoServerId, alarmDto, uriInfo);
    }

    @GET
    @Path("/{evo-server-id}/jSessionId")
    @Produces(MediaType.APPLICATION_JSON)
    public String getJSessionIdForEvoServer(@PathParam("evo-server-id") final String evoServerId) {
        // Returns the session id as a bare String with a JSON media type.
        return evoServerService.getJSessionIdForEvoServer(evoServerId);
    }

    @GET
    @Path("/floor-plan")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getFloorPlanEvoServerIds() {
        return evoServerService.getFloorPlanEvoServerIds();
    }

    @PUT
    @Path("/{evo-server-id}/reinitialize")
    public void reinitializeEvoServer(@PathParam("evo-server-id") final String evoServerId) {
        // Has no @Produces because it returns nothing. Failures surface from the service, for
        // example as EvoServerReinitializationException.
        evoServerService.reinitializeEvoServer(evoServerId);
    }

    @GET
    @Path("/overall-status")
    @Produces(MediaType.APPLICATION_JSON)
    public ComponentStatusDto getEvoServersOverallStatus() {
        return evoServerService.getEvoServersOverallStatus();
    }
}
