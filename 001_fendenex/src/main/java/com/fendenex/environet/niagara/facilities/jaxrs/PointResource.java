package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.facilities.svc.PointService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Rest Resource used to manage points
 */
@Path("/points")
public class PointResource implements BaseResource {

    /**
     * Creates a point with the provided values.
     *
     * @param template the point details.
     * @param context  the current operation context.
     */
    @POST
    @Produces({"application/xml"})
    public void createPoint(PointDto template, @javax.ws.rs.core.Context Context context) {
        // A missing body is rejected before the service is reached.
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        PointService.createPoint(template, context);
    }

    /**
     * Updates a point with the provided values.
     *
     * @param pointId  the point id (path).
     * @param template the point details.
     * @param context  the current operation context.
     */
    @PUT
    @Path("/{point-id}")
    @Produces({"application/xml"})
    public void updatePoint(@PathParam("point-id") String pointId, PointDto template, @javax.ws.rs.core.Context Context context) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        // The body's id must equal the path id exactly, the same rule as for component updates.
        if (!template.getId().equals(pointId)) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        PointService.updatePoint(template, pointId, context);
    }

    /**
     * Resets estimation for point with the specified id.
     *
     * @param pointId the point id (path).
     */
    @PUT
    @Path("/resetEstimatedValue/{point-id}")
    @Produces({"application/xml"})
    public void resetEstimatedValue(@PathParam("point-id") String pointId) {
        // The id follows a fixed "resetEstimatedValue" segment. This keeps the path distinct from
        // PUT /{point-id}, whose template matches a single segment only.
        PointService.resetEstimatedValue(pointId);
    }

    /**
     * Deletes the point with the indicated id.
     *
     * @param pointId the point id (path).
     * @param context the current operation context.
     */
    @DELETE
    @Path("/{point-id}")
    @Produces({"application/xml"})
    public void deletePoint(@PathParam("point-id") String pointId, @javax.ws.rs.core.Context Context context) {
        // Deletion passes the caller's context along with the id.
        PointService.deletePoint(pointId, context);
    }
}
