package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.MaintenanceService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * A component that manages maintenance events.
 */
@Path("/maintenance-events")
public class MaintenanceResource implements BaseResource {

    /**
     * Returns all maintenance events matching the query parameters of the request.
     *
     * @param request the request object which contains possible query parameters.
     * @param context the current operation context.
     * @return a query result with all found maintenance events.
     */
    @GET
    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(@javax.ws.rs.core.Context NiagaraRequestDto request,
                                                                 @javax.ws.rs.core.Context Context context) {
        // The query is built from the request's own query parameters, so listing here and the
        // batch update and delete below share one filter syntax.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return MaintenanceService.getMaintenanceEvents(query, context);
    }

    /**
     * Returns the maintenance event with the specified UUID.
     *
     * @param eventUuid the UUID of the maintenance event to be returned.
     * @param context   the current operation context.
     * @return the maintenance event; an EntityNotFoundException is thrown if not found.
     */
    @GET
    @Path("/{event-uuid}")
    public MaintenanceEventDto getMaintenanceEvent(@PathParam("event-uuid") String eventUuid,
                                                   @javax.ws.rs.core.Context Context context) {
        // A null result from the service means no event has that UUID. It becomes an
        // EntityNotFoundException rather than an empty body.
        MaintenanceEventDto event = MaintenanceService.getMaintenanceEvent(eventUuid, context);
        if (event == null) {
            throw new EntityNotFoundException("A maintenance event with the UUID '" + eventUuid
                    + "' was not found.");
        }

        return event;
    }

    /**
     * Creates a new maintenance event with the provided data.
     *
     * @param event   data of the maintenance event to be created.
     * @param context the current operation context.
     * @return details of the created maintenance event.
     */
    @POST
    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto event, @javax.ws.rs.core.Context Context context) {
        // A missing request body arrives as null and is rejected before the service is called.
        if (event == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }

        // The service's returned DTO replaces the incoming one, so the caller receives the event
        // as the service produced it, not an echo of the input.
        event = MaintenanceService.createMaintenanceEvent(event, context);
        return event;
    }

    /**
     * Updates a maintenance event with the provided data.
     * The template must contain a UUID matching the UUID in the path, otherwise an error is returned.
     *
     * @param eventUuid the UUID of the event to be updated.
     * @param template  a new data for the maintenance event.
     * @param context   the current operation context.
     * @return details of the modified maintenance event.
     */
    @PUT
    @Path("/{event-uuid}")
    public MaintenanceEventDto updateMaintenanceEvent(@PathParam("event-uuid") String eventUuid,
                                                      MaintenanceEventDto template,
                                                      @javax.ws.rs.core.Context Context context) {
        // The checks run in order: missing body, then a missing or blank UUID, then a mismatch
        // with the path. A UUID of only spaces counts as missing, not as a mismatch.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        } else if (template.getUuid() == null || template.getUuid().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
        } else if (!template.getUuid().equals(eventUuid)) {
            // The comparison is exact and case-sensitive, so a path UUID differing only in letter
            // case is rejected.
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // Both the template and the path UUID go to the service. After the checks above, they are
        // equal.
        return MaintenanceService.updateMaintenanceEvent(template, eventUuid, context);
    }

    /**
     * Updates multiple maintenance events according to the given query by setting the value specified in the source
     * DTO.
     *
     * @param template the data for update.
     * @param request  the request object which contains query parameters.
     * @param context  the current operation context.
     * @return an object holding data about the operation execution.
     */
    @PUT
    public BatchResultDto updatePoints(MaintenanceEventDto template, @javax.ws.rs.core.Context NiagaraRequestDto request,
                                       @javax.ws.rs.core.Context Context context) {
        // Only the body is checked. No filter is required, and the query goes to the service
        // exactly as the builder produced it.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }

        // This uses the same query building as the list endpoint, so a filter that lists a set of
        // events selects the same set for update.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return MaintenanceService.updateMaintenanceEvents(query, template, context);
    }

    /**
     * Deletes the maintenance event with the specified UUID.
     *
     * @param eventUuidId the UUID of the maintenance event to be deleted.
     */
    @DELETE
    @Path("/{event-id}")
    public void deleteMaintenanceEvent(@PathParam("event-id") String eventUuidId) {
        // Unlike the other handlers, this call passes no operation context.
        MaintenanceService.deleteMaintenanceEvent(eventUuidId);
    }

    /**
     * Deletes all maintenance events matching the given query.
     *
     * @param request the request object which contains query parameters.
     * @param context the current operation context.
     * @return an object holding data about the operation execution.
     */
    @DELETE
    public BatchResultDto deleteMaintenanceEvents(@javax.ws.rs.core.Context NiagaraRequestDto request,
                                                  @javax.ws.rs.core.Context Context context) {
        // As with the batch update, any query the builder accepts is passed on, including one
        // built from no parameters.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return MaintenanceService.deleteMaintenanceEvents(query, context);
    }

}
