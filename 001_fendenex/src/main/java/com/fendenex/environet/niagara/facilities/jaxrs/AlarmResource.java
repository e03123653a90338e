/*
 * Exposes alarms over REST at /alarms and produces XML. Reads, updates and deletes can target one
 * alarm, addressed by its category id, or the set chosen by the request's query parameters. The
 * batch handlers build a Query with QueryBuilder and get a BatchResultDto back from the service,
 * while the single-alarm handlers pass the category id straight through. Every handler delegates
 * to an AlarmService obtained from AlarmService.getInstance(), and both update handlers reject a
 * missing body before calling it.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.io.IOException;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * This class exposes a REST interface for managing alarms through.
 */
@Path( "/alarms" )
public class AlarmResource implements BaseResource {

    /**
     * Set once in the constructor; every handler goes through this reference.
     */
    private AlarmService alarmSvc;

    /**
     * Constructor
     */
    public AlarmResource() {
        // Unlike the other resources in this package, this one gets its service from a static
        // accessor instead of building it with new.
        this.alarmSvc = AlarmService.getInstance();
    }
    
    /**
     * Retrieves the alarms matching the request's query parameters.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return QueryResult of AlarmDto
     */
    @GET
	@Produces( MediaType.APPLICATION_XML )
    public QueryResult<AlarmDto> getAlarms( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        // The batch update and batch delete below build their Query the same way, so the same
        // query parameters mean the same thing across reading, updating and deleting.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.alarmSvc.getAlarms(query, context);
    }

    /**
     * Retrieves an alarm.
     * @param categoryId Alarm's category id.
     * @return AlarmDto
     */
    @GET
    @Path( "/{alarm-category-id}" )
	@Produces( MediaType.APPLICATION_XML )
    public AlarmDto getAlarm( @PathParam( "alarm-category-id" ) String categoryId, @javax.ws.rs.core.Context Context context ) throws IOException {

        // The path template has no regex, so under JAX-RS matching the category id is a single
        // path segment with no slashes. A null from the service means there is no such alarm; it
        // becomes an EntityNotFoundException whose message quotes the requested id.
        AlarmDto alarmDto = this.alarmSvc.getAlarm( categoryId, context );
        if (alarmDto == null) {
            throw new EntityNotFoundException( "An alarm with the categoryId '" + categoryId + "' was not found." );
        }

        return alarmDto;

    }

    /**
     * Update alarms.
     * @param template AlarmDto.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return BatchResultDto
     */
    @PUT
	@Produces( MediaType.APPLICATION_XML )
    public BatchResultDto updateAlarms(AlarmDto template, @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {

        // A missing body is rejected before the query is built. After that, the service receives
        // both the query and the template and reports the outcome through a BatchResultDto.
        if (template == null) {
            throw new InvalidParameterException( MessageKeys.ALARM_NULL_DEFINITION );
        }

        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.alarmSvc.updateAlarms(query, template, context);
    }

    /**
     * Update an alarm.
     * @param categoryId
     * @param template AlarmDto.
     * @return AlarmDto
     */
    @PUT
    @Path( "/{alarm-category-id}" )
	@Produces( MediaType.APPLICATION_XML )
    public AlarmDto updateAlarm(@PathParam( "alarm-category-id" ) String categoryId, AlarmDto template, @javax.ws.rs.core.Context Context context ) throws IOException {

        if (template == null) {
            throw new InvalidParameterException( MessageKeys.ALARM_NULL_DEFINITION );
        }

        // The body's category id must match the path id exactly, including case. This check runs
        // after the null check, so getCategoryId is never called on a null body.
        if (!template.getCategoryId().equals(categoryId)) {
            throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );
        }

        return this.alarmSvc.updateAlarm(template, categoryId, context);
    }

    /**
     * Delete alarms.
     * @param request NiagaraRequestDto for accessing query parameters.
     * @return BatchResultDto
     */
    @DELETE
	@Produces( MediaType.APPLICATION_XML )
    public BatchResultDto deleteAlarms( @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context ) {
        // A bulk delete has no body, so only the query parameters decide which alarms the service
        // is asked to remove.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.alarmSvc.deleteAlarms(query, context);
    }

    /**
     * Delete an alarm.
     * @param categoryId Alarm's category id.
     */
    @DELETE
    @Path( "/{alarm-category-id}" )
	@Produces( MediaType.APPLICATION_XML )
    public void deleteAlarm( @PathParam( "alarm-category-id" ) String categoryId, @javax.ws.rs.core.Context Context context) throws IOException {
        // Returns nothing, so a successful call produces an empty response; the category id is
        // passed to the service unchecked.
        this.alarmSvc.deleteAlarm(categoryId, context);
    }
}
