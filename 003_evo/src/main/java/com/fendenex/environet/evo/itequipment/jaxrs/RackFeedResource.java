/*
 * Exposes rack feeds as a versioned JSON REST resource whose first path segment is v followed by
 * digits. Each handler turns request data into arguments for RackFeedService and returns its
 * result unchanged, with no self links added. Listing builds a Query from the query string. Create
 * and update take a validated body and reject a null one before calling the service.
 */
package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.itequipment.svc.RackFeedService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@RequiredArgsConstructor
@Path("/{v: v\\d+}/rack-feeds")
public class RackFeedResource {
    private final RackFeedService rackFeedService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<RackFeedDto> getRackFeeds(@Context UriInfo uriInfo) {
        // The multi-valued query parameters are reduced to a single-value map before QueryBuilder
        // turns them into the Query.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return rackFeedService.getFeeds(query);
    }

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RackFeedDto createRackFeed(@Valid RackFeedDto template) {
        // Bean Validation skips null values, so @Valid lets a missing body through; this check
        // turns it into an InvalidParameterException.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
        }

        return rackFeedService.createFeed(template);
    }

    @PUT
    @AuditLog
    @Path("/{rack-feed-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public RackFeedDto updateRackFeed(@PathParam("rack-feed-id") String id, @Valid RackFeedDto template) {
        // The path ID overrides any ID in the body, so the feed that gets updated is always the
        // one the path addresses.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
        }
        // The ID is set only after the null check, so setId never runs on a null template.
        template.setId(id);
        return rackFeedService.updateFeed(template);
    }

    @DELETE
    @AuditLog
    @Path("/{rack-feed-id}")
    public void deleteRackFeed(@PathParam("rack-feed-id") String id) {
        // The method returns void, so JAX-RS answers a successful delete with 204 No Content.
        rackFeedService.deleteFeed(id);
    }
}
