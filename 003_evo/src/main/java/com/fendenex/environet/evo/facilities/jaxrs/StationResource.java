/*
 * Serves stations under a versioned path through StationService: listing and reading stations,
 * updating one, listing alarm classes from a paged query, and triggering a station action. For
 * updates and actions, a body without a station id is first given one by setIdToPrimary, so those
 * calls reach the service with an id filled in. The station list ignores every query parameter.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationsDto;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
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
@RequiredArgsConstructor
@Path("/{v: v\\d+}/stations")
public class StationResource {

    private final StationService stationService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StationsDto getStations(@Context UriInfo uriInfo)
    {
        return stationService.getStations();
    }

    /**
     * A literal segment outranks a template when JAX-RS matches routes, so GET alarm-classes
     * reaches getAlarmClasses rather than this method.
     */
    @Path("{station-id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StationDto getStation(@PathParam("station-id") String stationId, @Context UriInfo uriInfo) {

        // A blank id gives the missing-id error; any other id must pass stationIdIsValid, or the
        // not-found key is returned with the id.
        if (stationId == null || stationId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ID);
        } else if (!stationService.stationIdIsValid(stationId)) {
            throw new InvalidParameterException(MessageKeys.STATION_ID_NOT_FOUND, stationId);
        }

        return stationService.getStation(stationId);
    }

    @PUT
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void updateStation(StationDto update, @Context UriInfo uriInfo) {

        // The id is filled in only when a body exists and lacks one; a null body is passed to the
        // service unchanged.
        if (update != null && update.getStationId() == null) {
            stationService.setIdToPrimary(update);
        }

        stationService.updateStation(update);
    }

    @GET
    @Path("/alarm-classes")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<AlarmClassDto> getAlarmClasses(@Context UriInfo uriInfo) {

        // parse query parameters
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // retrieve query result
        return stationService.getAlarmClasses(query);
    }

    @POST
    @AuditLog
    @Path("/perform-action")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response performStationAction(StationDto update, @Context UriInfo uriInfo)
    {
        if (update != null && update.getStationId() == null) {
            stationService.setIdToPrimary(update);
        }

        stationService.performStationAction(update);
        // Answers 202 Accepted with the request body as the entity, including any id set by
        // setIdToPrimary.
        return Response.accepted(update).build();
    }
}
