/*
 * Gives REST access to two log kinds, audit and console. Each has its own sub-path with a GET that
 * lists and a DELETE that removes by query, all delegated to LogService. Both kinds follow the
 * same pattern. Listing builds a paged Query from the request parameters. Deletion uses the
 * no-paging builder, so the query parameters alone decide what is removed, and returns a batch
 * result.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.facilities.svc.LogService;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Path("/{v: v\\d+}/logs")
@Controller
@AllArgsConstructor
public class LogResource {

    private final LogService logService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/niagara/audit")
    public QueryResult<AuditLogDto> getAuditLogs(@Context UriInfo uriInfo) {
        // Query parameters are reduced to one value per name before the paged query is built.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return logService.getAuditLogs(query);
    }

    @DELETE
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/niagara/audit")
    public BatchResultDto deleteAuditLogs(@Context UriInfo uriInfo) {
        // Only the DELETE methods carry @AuditLog, so reading the logs is not audit-logged.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return logService.deleteAuditLogs(query);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/niagara/console")
    public QueryResult<ConsoleLogDto> getConsoleLogs(@Context UriInfo uriInfo) {
        // Same paged query handling as the audit log listing.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return logService.getConsoleLogs(query);
    }

    @DELETE
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/niagara/console")
    public BatchResultDto deleteConsoleLogs(@Context UriInfo uriInfo) {
        // Same unpaged, filter-only deletion as for the audit logs.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return logService.deleteConsoleLogs(query);
    }

}
