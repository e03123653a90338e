/*
 * Exposes histories over REST at /histories and produces XML. Listing, bulk update and bulk delete
 * select histories through a Query built from the request's query parameters, while get and update
 * address one history by category id. Every handler delegates to a HistoryService built in the
 * constructor. Both update handlers reject a missing body, the single update also requires the
 * body's category id to equal the path id, and a lookup that returns null becomes an
 * EntityNotFoundException.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.HistoryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * This class exposes a REST interface for managing histories through.
 */
@Path( "/histories" )
public class HistoryResource implements BaseResource {

    /**
     * Built once for each resource instance and shared by all handlers.
     */
    private HistoryService historySvc;
    
    /**
     * Constructor
     */
    public HistoryResource() {
        this.historySvc = new HistoryService();
    }
    
    /**
     * Retrieves the histories matching the request's query parameters.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return QueryResult of HistoryDto
     */
    @GET
	@Produces( MediaType.APPLICATION_XML )
    public QueryResult<HistoryDto> getHistories( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        // QueryBuilder turns the query parameters into the Query handed to the service, and the
        // Niagara Context is passed along with it.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.historySvc.getHistories(query, context );
    }

    /**
     * Retrieves an history.
     * @param categoryId History's category id.
     * @return HistoryDto
     */
    @GET
    @Path( "/{history-category-id : .*}" )
	@Produces( MediaType.APPLICATION_XML )
    public HistoryDto getHistory( @PathParam( "history-category-id" ) String categoryId, @javax.ws.rs.core.Context Context context ) {

        // The ".*" regex lets the category id contain slashes, so /histories/site/meter1 yields
        // "site/meter1". A null result from the service is reported as not found, with the id
        // quoted in the message.
        HistoryDto historyDto = this.historySvc.getHistory( categoryId, context );
        if (historyDto == null) {
            throw new EntityNotFoundException( "An history with the categoryId '" + categoryId + "' was not found." );
        }

        return historyDto;

    }

    /**
     * Update histories.
     * @param template HistoryDto.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return BatchResultDto
     */
    @PUT
	@Produces( MediaType.APPLICATION_XML )
    public BatchResultDto updateHistories(HistoryDto template, @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {

        // This check comes before the query is built, so a missing body fails with the
        // history-specific key. The service then gets both the query and the template and reports
        // through a BatchResultDto.
        if (template == null) {
            throw new InvalidParameterException( MessageKeys.HISTORY_NULL_DEFINITION );
        }

        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.historySvc.updateHistories(query, template, context);
    }

    /**
     * Update an history.
     * @param categoryId
     * @param template HistoryDto.
     * @return HistoryDto
     */
    @PUT
    @Path( "/{history-category-id : .*}" )
	@Produces( MediaType.APPLICATION_XML )
    public HistoryDto updateHistory(@PathParam( "history-category-id" ) String categoryId, HistoryDto template, @javax.ws.rs.core.Context Context context ) {

        // This handler uses the same ".*" template as the GET, so a PUT to the same URL reaches it
        // with the same multi-segment id.
        if (template == null) {
            throw new InvalidParameterException( MessageKeys.HISTORY_NULL_DEFINITION );
        }

        // The comparison is exact and case-sensitive, so a body id of "site/meter1" sent to
        // /histories/site/Meter1 is rejected. It follows the null check, so getCategoryId is never
        // called on a null body.
        if (!template.getCategoryId().equals(categoryId)) {
            throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );
        }

        return this.historySvc.updateHistory(template, categoryId, context);
    }

    /**
     * Delete histories.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return BatchResultDto
     */
    @DELETE
	@Produces( MediaType.APPLICATION_XML )
    public BatchResultDto deleteHistories( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        // A bulk delete has no body, so only the query parameters decide which histories the
        // service is asked to remove.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.historySvc.deleteHistories(query, context);
    }
}
