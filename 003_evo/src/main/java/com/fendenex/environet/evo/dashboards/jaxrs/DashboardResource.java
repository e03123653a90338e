package com.fendenex.environet.evo.dashboards.jaxrs;

import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;
import lombok.Generated;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/dashboards")
@AllArgsConstructor(onConstructor_ = @Generated)
public class DashboardResource {

    private final DashboardService dashboardService;

    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getDashboard");

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDashboard(DashboardDto dashboardDto, @Context UriInfo uriInfo) {

        if (dashboardDto == null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_NULL_DEFINITION);
        }

        // Use service to save incoming dashboard object
        final DashboardDto createdDashboardDto = dashboardService.createDashboard(dashboardDto, false);
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdDashboardDto.getId());
        createdDashboardDto.addLink(selfLinkDto);

        // Create response with dashboard and location header with URL to call for subsequent GETs
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdDashboardDto).build();
    }

    /**
     * Gets a list of Dashboards.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<DashboardDto> getDashboards(@Context UriInfo uriInfo) {
        final Query query = QueryBuilder.buildFromRequestParameters(
                QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        final QueryResult<DashboardDto> queryResult = dashboardService.getDashboards(query);

        // Add links for each dashboard definition
        for (DashboardDto dashboardDto : queryResult.getResults()) {
            dashboardDto.addLink(restLinkBuilder.getLink(uriInfo, dashboardDto.getId()));
        }

        return queryResult;
    }

    @GET
    @Path("/{dashboard-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DashboardDto getDashboard(@PathParam("dashboard-id") String dashboardId, @Context UriInfo uriInfo) {
        final DashboardDto dashboardDto = dashboardService.getDashboard(dashboardId);
        if (dashboardDto == null) {
            throw new EntityNotFoundException("A dashboard with the ID '" + dashboardId + "' was not found.");
        }
        dashboardDto.addLink(restLinkBuilder.getLink(uriInfo, dashboardDto.getId()));
        return dashboardDto;
    }

    /**
     * Updates a dashboard definition with the provided values. The actual definition that gets update will be obtained
     * from the
     * provided {@link DashboardDto#id}, not the {@code dashboard-id} path parameter.
     *
     * @param updateTemplate
     *        An instance of {@link DashboardDto} with the properties that should be updated. May not be
     *        {@code null}.
     * @return A {@link DashboardDto}, which represents the actual, full definition of the updated object, with the
     *         requested updates applied.
     */
    @PUT
    @AuditLog
    @Path("/{dashboard-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DashboardDto updateDashboard(@PathParam("dashboard-id") String dashboardId,
            DashboardDto updateTemplate, @Context UriInfo uriInfo) {

        if (updateTemplate == null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_NULL_DEFINITION);
        }
        if (!dashboardId.equals(updateTemplate.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // Use service to update incoming dashboard object
        final DashboardDto dashboardDto = dashboardService.updateDashboard(updateTemplate);
        if (dashboardDto == null) {
            throw new EntityNotFoundException("A dashboard with the UUID '" + dashboardId + "' was not found.");
        }
        dashboardDto.addLink(restLinkBuilder.getLink(uriInfo, dashboardDto.getId()));
        return dashboardDto;
    }

    /**
     * Deletes a dashboard.
     *
     * @param dashboardId
     *        - The unique identifier for the dashboard to delete.
     */
    @DELETE
    @AuditLog
    @Path("/{dashboard-id}")
    public void deleteDashboard(@PathParam("dashboard-id") String dashboardId) {
        dashboardService.deleteDashboard(dashboardId);
    }
}
