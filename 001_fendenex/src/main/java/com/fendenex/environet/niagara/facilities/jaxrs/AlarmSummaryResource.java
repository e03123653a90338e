/*
 * Gives read-only REST access to alarm summaries at /alarm-summaries and produces XML. The list
 * handler turns the query parameters into a Query for AlarmSummaryService. The single handler
 * looks up a summary by category id and turns a null result into an EntityNotFoundException.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmSummaryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path( "/alarm-summaries" )
public class AlarmSummaryResource implements BaseResource {

    /**
     * Built in the constructor and used by both handlers.
     */
    private AlarmSummaryService alarmSummarySvc;

    public AlarmSummaryResource() {
        this.alarmSummarySvc = new AlarmSummaryService();
    }

    // Get all alarm summaries
    @GET
    @Produces( MediaType.APPLICATION_XML )
    public QueryResult<AlarmSummaryDto> getAlarmSummaries( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.alarmSummarySvc.getAlarmSummaries(query, context);
    }

    // get single alarm summary
    @GET
    @Path( "/{alarm-summary-category-id : .*}" )
    @Produces( MediaType.APPLICATION_XML )
    public AlarmSummaryDto getAlarmSummary( @PathParam("alarm-summary-category-id") String alarmSummaryCategoryId, @javax.ws.rs.core.Context Context context) {

        // The ".*" regex in the path template lets the id span slashes, so /alarm-summaries/a/b
        // passes "a/b" as the id. A null from the service becomes a not-found error that names
        // this id.
        AlarmSummaryDto alarmSummaryDto = alarmSummarySvc.getAlarmSummary(alarmSummaryCategoryId, context);
        if (alarmSummaryDto == null) {
            throw new EntityNotFoundException( "An alarm summary with the category id '" + alarmSummaryCategoryId + "' was not found.");
        }

        return alarmSummaryDto;

    }

}
