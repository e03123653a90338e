/*
 * Serves history summaries over REST: query-driven listing and bulk deletion, plus lookup and
 * deletion of one summary by a category ID that may span several path segments. Single-ID methods
 * pass the ID through getSummaryCategoryId, which HistoryResource also calls, so both endpoints
 * accept IDs with or without a leading slash. Returned DTOs carry a self link to getHistorySummary
 * built from each DTO's category ID.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.svc.HistorySummaryService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.DELETE;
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
 * JAX-RS resource for History summary end point.
 *
 */
@Path("/{v: v\\d+}/history-summaries")
@Controller
@AllArgsConstructor
public class HistorySummaryResource {

    private final HistorySummaryService historySummaryService;

    /**
     * Shared link builder whose links target getHistorySummary. Used for both the list and the
     * single-item read.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getHistorySummary", LinkDto.Relationship.self, false);

    /**
     * @return the history summaries matching the query parameters.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<HistorySummaryDto> getHistorySummaries(@Context UriInfo uriInfo) {
        // Paged query from the request parameters. Each summary in the result then gets its own
        // self link.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<HistorySummaryDto> summaries = historySummaryService.getHistorySummaries(query);
        for (HistorySummaryDto dto : summaries.getResults()) {
            dto.addLink(restLinkBuilder.getLink(uriInfo, dto.getCategoryId()));
        }
        return summaries;
    }

    /**
     * @return the history summary with the given category ID, or 404 not found if none could be found.
     */
    @GET
    @Path("/{cat-id : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public HistorySummaryDto getHistorySummary(@PathParam("cat-id") String catId, @Context UriInfo uriInfo) {
        catId = getSummaryCategoryId(catId);
        HistorySummaryDto dto = historySummaryService.getHistorySummary(catId);
        // A null from the service becomes a 404 that names the normalized ID.
        if (dto == null) {
            throw new EntityNotFoundException("A history summary with the category ID '" + catId + "' was not found.");
        }
        dto.addLink(restLinkBuilder.getLink(uriInfo, dto.getCategoryId()));
        return dto;
    }

    /**
     * Deletes the history summary with the given category ID.
     */
    @DELETE
    @AuditLog
    @Path("/{cat-id : .+}")
    public void deleteHistorySummary(@PathParam("cat-id") String catId, @Context UriInfo uriInfo) {
        catId = getSummaryCategoryId(catId);
        // The method returns void, so JAX-RS answers 204 No Content. What happens for an unknown
        // ID is left to the service.
        historySummaryService.deleteHistorySummary(catId);
    }

    /**
     * Deletes the history summaries matching the provided query parameters.
     */
    @DELETE
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteHistorySummaries(@Context UriInfo uriInfo) {
        // The no-paging builder is used, so the query parameters alone set which summaries are
        // deleted. The service reports the outcome as a batch result.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return historySummaryService.deleteHistorySummaries(query);
    }

    /* Category IDs start with a "/"; add it if the given ID lacks it. */
    String getSummaryCategoryId(String categoryId) {
        if (categoryId != null && !categoryId.startsWith("/")) {
            categoryId = "/" + categoryId;
        }
        return categoryId;
    }

}
