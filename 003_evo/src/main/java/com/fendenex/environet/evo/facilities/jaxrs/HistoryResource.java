/*
 * Serves history records over REST, keyed by a category ID that may span several path segments.
 * Single-record GET and PUT first normalize that ID through
 * HistorySummaryResource.getSummaryCategoryId, so 'site/temp' and '/site/temp' name the same
 * history. They then call HistoryService and turn a null result into a 404. Query-driven GET, PUT
 * and DELETE build a Query from the request's query parameters: the paged builder for reads and
 * the no-paging builder for batch changes. Each returned DTO gets a self link that also carries a
 * filter on its summary category.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.facilities.svc.HistoryService;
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

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS resource for History end point.
 *
 */
@Path("/{v: v\\d+}/histories")
@Controller
@AllArgsConstructor
public class HistoryResource {

    private final HistoryService historyService;
    /**
     * Used only for its category-ID normalization, so this resource and the summary resource treat
     * IDs the same way.
     */
    private final HistorySummaryResource historySummaryResource;

    /**
     * Builds self links that target getHistory. One instance is shared by all requests to this
     * resource.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getHistory", LinkDto.Relationship.self, false);

    /**
     * @return the history with the given category ID, or 404 not found if none could be found.
     */
    @GET
    @Path("/{cat-id : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public HistoryDto getHistory(@PathParam("cat-id") String catId, @Context UriInfo uriInfo) {
        // The .+ path pattern lets the ID contain slashes. For example, GET
        // .../histories/site/temp yields 'site/temp', which is normalized here to '/site/temp'.
        catId = historySummaryResource.getSummaryCategoryId(catId);
        HistoryDto history = historyService.getHistory(catId);
        if (history == null) {
            // The 404 message quotes the normalized ID, leading slash included.
            throw new EntityNotFoundException("A history with the ID '" + catId + "' was not found.");
        }
        addHistoryLink(history, uriInfo);
        return history;
    }

    /**
     * @return all the histories that match the query parameters provided.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<HistoryDto> getHistories(@Context UriInfo uriInfo) {
        // toSingleValueMap keeps one value per query parameter name before the Query is built.
        // Reads use the paged builder, unlike the batch PUT and DELETE.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<HistoryDto> result = historyService.getHistories(query);
        // Links are added only to the DTOs in the returned result set.
        for (HistoryDto dto : result.getResults()) {
            addHistoryLink(dto, uriInfo);
        }
        return result;
    }

    /**
     * Updates the given history.
     */
    @PUT
    @AuditLog
    @Path("/{cat-id : .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public HistoryDto updateHistory(@PathParam("cat-id") String catId, HistoryDto h, @Context UriInfo uriInfo) {
        catId = historySummaryResource.getSummaryCategoryId(catId);
        if (h == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_NULL_DEFINITION);
        }

        HistoryDto dto = historyService.updateHistory(catId, h);
        // A null from the service means no history has this ID, so it is answered as 404 rather
        // than an empty body.
        if (dto == null) {
            throw new EntityNotFoundException("A history with the id '" + catId + "' was not found.");
        }
        addHistoryLink(dto, uriInfo);
        return dto;
    }

    /**
     * Updates the histories that match the query params, using the given DTO as template.
     */
    @PUT
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateHistories(HistoryDto h, @Context UriInfo uriInfo) {
        // The body acts as a template applied to every history matching the query. The query is
        // built with the no-paging variant, so the query parameters alone set the scope.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return historyService.updateHistories(h, query);
    }

    /**
     * Deleting a single history is not implemented; always answers 501.
     */
    @DELETE
    @AuditLog
    @Path("/{cat-id : .+}")
    public Response deleteHistory(@PathParam("cat-id") String catId, @Context UriInfo uriInfo) {
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }

    /**
     * Deletes the histories matching the query parameters.
     */
    @DELETE
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteHistories(@Context UriInfo uriInfo) {
        // As in the batch update, the deletion scope comes only from the query parameters, so the
        // caller's filter decides what is removed.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return historyService.deleteHistories(query);
    }

    private void addHistoryLink(HistoryDto dto, UriInfo uriInfo) {
        // self link, filtered by the history summary category
        List<RestLinkBuilder.QueryParam> params = new ArrayList<>();
        // Example: a history whose summary category is '/site' gets
        // $filter=historySummaryCategoryId eq '/site'. The value is inserted as is between single
        // quotes.
        params.add(new RestLinkBuilder.QueryParam("$filter", "historySummaryCategoryId eq '" + dto.getHistorySummaryCategoryId() + "'"));
        // The link's path segment is the DTO's own category ID, not the ID from the request.
        dto.addLink(restLinkBuilder.getLink(uriInfo, params, dto.getCategoryId()));
    }

}
