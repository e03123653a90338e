package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.MibFileService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * MIB file resource is used to list and import MIB files.
 */
@Path("/mib-files")
public class MibFileResource implements BaseResource {

    /**
     * Retrieves all mib files matching the query parameters of the request.
     * @param request the request object which contains possible query parameters.
     * @return all files matching the query parameters satisfying the request.
     */
    @GET
    @Produces({"application/xml"})
    public QueryResult<StationFileDto> getMibFiles(@Context NiagaraRequestDto request) {
        // Responses are XML only, per the Produces annotation. Filtering is left entirely to the
        // query built from the request parameters.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return MibFileService.getMibFiles(query);
    }

    /**
     * Imports the provided mib file.
     *
     * @param mibFile containing mibs data
     * @return imported mib file
     */
    @POST
    @Produces({"application/xml"})
    public StationFileDto importMib(StationFileDto mibFile) {
        // The body is handed to the service as received, without the operation context that other
        // resources pass.
        return MibFileService.importMib(mibFile);
    }

}
