/*
 * Serves MIB files under a versioned path: GET returns a paged QueryResult from MibFileService,
 * built from single-valued query parameters, and POST passes a JSON StationFileDto to the service
 * for import. Neither endpoint adds links to its results.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.MibFileService;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/mib-files")
@RequiredArgsConstructor
public class MibFileResource {

    private final MibFileService mibFileService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<StationFileDto> getMibFiles(@Context UriInfo uriInfo)
    {
        // parse query parameters
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // return query result
        return mibFileService.getMibFiles(query);
    }

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importMib(StationFileDto mibFile, @Context UriInfo uriInfo) throws IOException {
        // The body goes to the service as received, and an IOException from the import propagates
        // out of the method.
        StationFileDto device = mibFileService.importMib(mibFile);
        // Answers 202 Accepted rather than 201, with the DTO returned by the service as the body
        // and no Location header.
        return Response.accepted(device).build();
    }
}
