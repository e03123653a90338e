/*
 * Serves alarms over REST, addressed by a category id that may contain slashes because its path
 * template matches .+. Single and listed reads, and single updates, go through AlarmService and
 * then get a self link from restLinkBuilder, which targets getAlarm and is filled with the DTO's
 * category id. Bulk update and bulk delete hand an unpaged Query built from request parameters to
 * the service. Every write endpoint is audit logged.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.svc.AlarmService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/alarms")
@AllArgsConstructor
public class AlarmResource {

    // Bindings
    private final AlarmService alarmService;

    // Members
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getAlarm");

    // Methods
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<AlarmDto> getAlarms(@Context UriInfo uriInfo) {
	    // Builds a paged Query from the request's query parameters before asking the service for
	    // matches.
	    final Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<AlarmDto> queryResult = alarmService.getAlarms(query);
        // Each alarm on the returned page gets a link built from this request's UriInfo and the
        // alarm's category id.
        for (AlarmDto alarmDto : queryResult.getResults()) {
            alarmDto.addLink(restLinkBuilder.getLink(uriInfo, alarmDto.getCategoryId()));
        }
        return queryResult;
    }

    /**
     * The .+ regex lets the id span several segments, so a request for alarms/a/b/c arrives here
     * with alarmCatId set to a/b/c.
     */
    @GET
    @Path("/{alarm-cat-id : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public AlarmDto getAlarm(@PathParam("alarm-cat-id") String alarmCatId, @Context UriInfo uriInfo) {
        AlarmDto alarmDto = alarmService.getAlarm(alarmCatId);
        // A null from the service means no alarm matched, which becomes a not-found error naming
        // the requested id.
        if (alarmDto == null) {
            throw new EntityNotFoundException("An alarm with the ID '" + alarmCatId + "' was not found.");
        }
        alarmDto.addLink(restLinkBuilder.getLink(uriInfo, alarmDto.getCategoryId()));
        return alarmDto;
    }

    @PUT @AuditLog @Path("/{alarm-cat-id : .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AlarmDto updateAlarm(@PathParam("alarm-cat-id") String alarmCatId, AlarmDto alarm, @Context UriInfo uriInfo) {
        if (alarm == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_NULL_DEFINITION);
        }
        // The path id and the body are passed to the service together; a null result is reported
        // as not found, and only a non-null result gets a link.
        AlarmDto alarmDto = alarmService.updateAlarm(alarm, alarmCatId);
        if (alarmDto != null) {
            alarmDto.addLink(restLinkBuilder.getLink(uriInfo, alarmDto.getCategoryId()));
            return alarmDto;
        } else {
            throw new EntityNotFoundException("An alarm with the id '" + alarmCatId + "' was not found.");
        }
    }

    @PUT @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateAlarms(AlarmDto alarm, @Context UriInfo uriInfo) {
	    // The query is built without paging, and the single body is handed to the service along
	    // with it for the batch update.
	    final Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return alarmService.updateAlarms(query, alarm);
    }

    @DELETE @AuditLog @Path("/{alarm-cat-id : .+}")
    public void deleteAlarm(@PathParam("alarm-cat-id") String alarmCatId) {
        alarmService.deleteAlarm(alarmCatId);
    }

    @DELETE @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteAlarms(@Context UriInfo uriInfo) {
        final Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return alarmService.deleteAlarms(query);
    }

}
