/*
 * Provides read-only REST access to alarm summaries, either as a paged query result or as one
 * summary looked up by category id. Every summary returned gets a self link that points at
 * getAlarmSummary and is built from the request's UriInfo and the summary's category id.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.svc.AlarmSummaryService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The version pattern here accepts v followed by any run of the digits 1 to 9, so a bare v matches
 * but v10 does not, unlike the v\d+ pattern used by the other resources.
 */
@Controller
@Path("{v:v[1-9]*}/alarm-summaries")
@AllArgsConstructor
public class AlarmSummaryResource {

    private final AlarmSummaryService alarmSummaryService;
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getAlarmSummary");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(@Context UriInfo uriInfo) {
        final Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<AlarmSummaryDto> queryResult = alarmSummaryService.getAlarmSummaries(query);
        // Every summary on the returned page is linked before the result goes back to the client.
        for (AlarmSummaryDto alarmSummaryDto : queryResult.getResults()) {
            alarmSummaryDto.addLink(restLinkBuilder.getLink(uriInfo, alarmSummaryDto.getCategoryId()));
        }
        return queryResult;
    }

    /**
     * The .+ template lets category ids that contain slashes reach this method as one value.
     */
    @GET @Path("/{alarm-summary-cat-id : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public AlarmSummaryDto getAlarmSummary(@PathParam("alarm-summary-cat-id") String alarmSummaryCatId,
                                           @Context UriInfo uriInfo) {
        AlarmSummaryDto alarmSummaryDto = alarmSummaryService.getAlarmSummary(alarmSummaryCatId);
        // A null result becomes a not-found error naming the requested id.
        if (alarmSummaryDto == null) {
            throw new EntityNotFoundException("An alarm summary with the ID '" + alarmSummaryCatId + "' was not found.");
        }
        alarmSummaryDto.addLink(restLinkBuilder.getLink(uriInfo, alarmSummaryDto.getCategoryId()));
        return alarmSummaryDto;
    }

}
