/*
 * Exposes alarm classes over REST at /alarm-classes for listing, fetching, creating, updating and
 * deleting them. Each handler does only light request checking here and then hands off to the
 * AlarmClassService held by the resource instance. The list handler first turns the request's
 * query parameters into a Query through QueryBuilder. Create and update reject a missing body,
 * update also requires the body's id to match the URL, and delete rejects a blank id.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmClassService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * This class is for exposing a REST interface for the user to manage alarm classes through
 */
@Path( "/alarm-classes" )
public class AlarmClassResource implements BaseResource {

    /**
     * Set in the constructor and used by every handler; the resource keeps no other state.
     */
    private AlarmClassService alarmClassSvc;

    /**
     * Constructor
     */
    public AlarmClassResource() {
        alarmClassSvc = new AlarmClassService();
    }

    /**
     * Get all the Alarm Classes
     */
    @GET
    public QueryResult<AlarmClassDto> getAlarmClasses(@javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context) {
        // The raw query parameters become a Query here, so the service gets a built query instead
        // of request parameters; the Niagara Context is passed along with it.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return this.alarmClassSvc.getAlarmClasses(query, context );
    }

    /**
     * Get an Alarm Class
     * @param alarmClassId
     */
    @GET
    @Path( "/{alarm-class-id}" )
    public AlarmClassDto getAlarmClass(@PathParam( "alarm-class-id" ) String alarmClassId, @javax.ws.rs.core.Context Context context ) {
        return this.alarmClassSvc.getAlarmClass( alarmClassId, context );
    }

    /**
     * Update Alarm Class
     * @param alarmClassId
     * @param template
     */
    @PUT
    @Path( "/{alarm-class-id}" )
    public AlarmClassDto updateAlarmClass(@PathParam( "alarm-class-id" ) String alarmClassId, AlarmClassDto template, @javax.ws.rs.core.Context Context context ) { 

        // This check must come before the id comparison below, because that comparison calls getId
        // on the body.
        if (template == null) {
            throw new InvalidParameterException( MessageKeys.ALARM_CLASS_NULL_DEFINITION );
        }

        // The comparison is exact and case-sensitive: a PUT to /alarm-classes/ac1 whose body id is
        // "AC1" fails with the mismatch key.
        if (!template.getId().equals(alarmClassId)) {
            throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );
        }

        return this.alarmClassSvc.updateAlarmClass( template, alarmClassId, context);

    }

    /**
     * Create an Alarm Class Object
     * @param alarmClass
     */
    @POST
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass, @javax.ws.rs.core.Context Context context ) {

        // Only a missing body is rejected here; the POST URL carries no id, so there is nothing to
        // compare the body against.
        if (alarmClass == null)
            throw new InvalidParameterException( MessageKeys.ALARM_CLASS_NULL_DEFINITION );

        return this.alarmClassSvc.createAlarmClass( alarmClass, context);

    }

    /**
     * Deletes an Alarm Class
     * @param alarmClassId
     */
    @DELETE
    @Path( "/{alarm-class-id}" )
    public void deleteAlarmClass(@PathParam( "alarm-class-id" ) String alarmClassId ) {

        // A whitespace-only id such as "  " counts as missing and is rejected. The method is void,
        // so a successful delete returns no body.
        if (StringUtils.isNullOrBlank(alarmClassId)) {
            throw new InvalidParameterException( MessageKeys.ALARM_CLASS_MISSING_ID );
        }

        this.alarmClassSvc.deleteAlarmClass( alarmClassId );
    }
    
}
