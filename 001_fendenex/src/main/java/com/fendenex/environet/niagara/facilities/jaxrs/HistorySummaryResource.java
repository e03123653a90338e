/*
 * Exposes history summaries at /history-summaries and produces XML. Listing and bulk delete work
 * from a Query built out of the request's query parameters, while getting or deleting one summary
 * takes its category id from the path. All four handlers delegate to a HistorySummaryService built
 * in the constructor, and a lookup that returns null becomes an EntityNotFoundException.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.HistorySummaryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path( "/history-summaries" )
public class HistorySummaryResource implements BaseResource {

    /**
     * Built in the constructor and shared by all four handlers.
     */
    private HistorySummaryService historySummarySvc;

    public HistorySummaryResource() {
        this.historySummarySvc = new HistorySummaryService();
    }

    // get all history summaries
    @GET
    @Produces( MediaType.APPLICATION_XML )
    public QueryResult<HistorySummaryDto> getHistorySummaries( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        // The Query comes from the same QueryBuilder call used by the bulk delete below.
        return this.historySummarySvc.getHistorySummaries(query, context);
    }

    // get single history summary
    @GET
    @Path( "/{history-summary-category-id : .*}" )
    @Produces( MediaType.APPLICATION_XML )
    public HistorySummaryDto getHistorySummary( @PathParam("history-summary-category-id") String historySummaryCategoryId, @javax.ws.rs.core.Context Context context) {

        // The ".*" regex lets the id span slashes; for example, /history-summaries/a/b gives
        // "a/b". A null from the service becomes a not-found error that quotes this id.
        HistorySummaryDto historySummaryDto = historySummarySvc.getHistorySummary(historySummaryCategoryId, context);
        if (historySummaryDto == null) {
            throw new EntityNotFoundException( "A history summary with the category id '" + historySummaryCategoryId + "' was not found.");
        }

        return historySummaryDto;

    }

    // delete all history summaries
    @DELETE
    @Produces( MediaType.APPLICATION_XML )
    public BatchResultDto deleteHistorySummaries( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        // The query parameters select the summaries to delete, and the outcome comes back as a
        // BatchResultDto.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        // This endpoint always passes the literal false as the third argument.
        return historySummarySvc.deleteHistorySummaries(query, context, false);
    }

    // delete a single history summary
    @DELETE
    @Path( "/{history-summary-category-id: .*}" )
    @Produces( MediaType.APPLICATION_XML )
    public void deleteHistorySummary( @PathParam( "history-summary-category-id" ) String historySummaryCategoryId, @javax.ws.rs.core.Context Context context) {

        // This template has no space before the regex but uses the same ".*" pattern, so it
        // accepts the same multi-segment ids as the GET. The id is not checked here, and nothing
        // is returned.
        historySummarySvc.deleteHistorySummary(historySummaryCategoryId, context);

    }

}
