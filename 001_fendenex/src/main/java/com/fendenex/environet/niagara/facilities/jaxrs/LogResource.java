/*
 * Exposes station logs as JSON at /logs, with an audit sub-path and a console sub-path that each
 * support reading and deleting. Each handler builds a Query from the request's query parameters
 * and delegates to one of two services: the audit handlers use AuditLogService and the console
 * handlers use ConsoleLogService. Reads use the regular query builder, while deletes use
 * buildFromRequestParametersNoPaging and also pass the Niagara Context to the service.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AuditLogService;
import com.fendenex.environet.niagara.facilities.svc.ConsoleLogService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path( "/logs" )
public class LogResource implements BaseResource {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// private data members
	//////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reference to the service that manages console logs.
     */
    private ConsoleLogService consoleLogSvc;

	/**
	 * Reference to the service that manages audit logs.
	 */
	private AuditLogService auditLogSvc;
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////////////////////////////
	
    /**
     * Constructor
     */
    public LogResource() {
        // Both services are created together here, and each handler uses only one of them.
        this.consoleLogSvc = new ConsoleLogService();
		this.auditLogSvc = new AuditLogService();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // public methods - JAXRS methods
    //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return QueryResult
	 */
	@GET
	@Produces( MediaType.APPLICATION_JSON )
	@Path("/audit")
	public QueryResult<AuditLogDto> getAuditLogs(@Context NiagaraRequestDto request ) {
        // In this file the imported Context is the JAX-RS injection annotation, so wherever the
        // Niagara context is injected its type must be written out in full.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
		// The audit read gives the service only the query; no Niagara Context is passed.
		return auditLogSvc.getAuditLogs(query);
	}

	/**
	 * @return BatchResultDto
	 */
	@DELETE
	@Produces( MediaType.APPLICATION_JSON )
	@Path("/audit")
	public BatchResultDto deleteAuditLogs(@Context NiagaraRequestDto request, @Context javax.baja.sys.Context context ) {
		// Deletes build their query with buildFromRequestParametersNoPaging instead of the builder
		// the reads use, and they pass the Niagara Context to the service along with it.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(request.getQueryParameters());
		return auditLogSvc.deleteAuditLogs(query, context);
	}

    /**
     * @param context Context
     * @return QueryResult
     */
    @GET
	@Produces( MediaType.APPLICATION_JSON )
	@Path("/console")
    public QueryResult<ConsoleLogDto> getConsoleLogs(@Context NiagaraRequestDto request, @Context javax.baja.sys.Context context ) {
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        // The console read gives the service only the query, even though a Niagara Context is
        // injected into this method.
        return this.consoleLogSvc.getConsoleLogs(query);
    }

    /**
     * @return BatchResultDto
     */
    @DELETE
	@Produces( MediaType.APPLICATION_JSON )
	@Path("/console")
    public BatchResultDto deleteConsoleLogs(@Context NiagaraRequestDto request, @Context javax.baja.sys.Context context ) {
		// As with the audit delete, the query comes from the no-paging builder and the outcome is
		// returned as a BatchResultDto.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(request.getQueryParameters());
        return this.consoleLogSvc.deleteConsoleLogs(query,context);
    }
}
