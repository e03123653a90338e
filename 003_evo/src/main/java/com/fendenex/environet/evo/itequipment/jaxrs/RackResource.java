package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.CircuitResource;
import com.fendenex.environet.evo.facilities.jaxrs.PointResource;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * A REST resource for racks, which also serves a rack's points and circuits, with links pointing
 * at their own resources.
 */
@RequiredArgsConstructor
@Controller
@Path("/{v: v\\d+}/racks")
public class RackResource {

    private final RackService rackService;
    private final PointService pointService;
    private final CircuitService circuitService;

    /**
     * Each builder targets the getter method of its own resource, so links for points and circuits
     * resolve to those resources rather than to racks.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(RackResource.class, "getRack");
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");
    private final RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder(CircuitResource.class, "getCircuit");

    /**
     * Retrieves all racks.
     *
     * @param metricsValue The value of the metrics query parameter.
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.200.mediaType application/json
     * @response.representation.200.doc Returns an instance of
     * {@link QueryResult} representing all racks.
     * @response.representation.200.qname [name="racks"]
     *
     * @return The racks.
     *
     * @see #createRack
     * @see #getRacksAsCsv
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<RackDto> getRacks(
        @QueryParam("metrics") String metricsValue,
        @Context UriInfo uriInfo
    ) {
        // The metrics parameter is bound but not used here; it still reaches the query builder
        // through the full parameter map.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<RackDto> racks = rackService.getRacks(query);

        for (RackDto rackDto : racks.getResults()) {
            rackDto.addLink(restLinkBuilder.getLink(uriInfo, rackDto.getId()));
        }
        
        return racks;
    }

    /**
     * Retrieves all racks as a CSV file.
     *
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.200.mediaType text/csv
     * @response.representation.200.doc Returns the result set as a CSV file.
     * @response.representation.200.qname [name="racks"]
     *
     * @return The racks, exported as a CSV.
     *
     * @see #getRacks
     */
    @GET
    @AuditLog
    @Produces("text/csv")
    public Response getRacksAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        String csv = rackService.exportToCsv(query);
        // The localized file name gets a .csv suffix and is sent unquoted in the
        // Content-Disposition header.
        String filename = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_RACKS) + ".csv";

        return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + filename).build();
    }

    /**
     * Creates a new rack.
     *
     * @param rack The rack being created.
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.201.doc Returns the rack.
     *
     * @return The new rack.
     *
     * @throws InvalidParameterException If the rack is null.
     */
    @POST
    @AuditLog(logText = "A new rack named %s was crated", loggedProperties = "rack.name")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createRack(@Valid RackDto rack, @Context UriInfo uriInfo) {
        // @Valid applies only when a body is present, so a null body is rejected explicitly here.
        if (rack == null) {
            throw new InvalidParameterException(MessageKeys.RACK_NULL_DEFINITION);
        }
        RackDto rackDto = rackService.createRack(rack);
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, rackDto.getId());
        rackDto.addLink(selfLinkDto);
        // Location is created with URI.create, which throws IllegalArgumentException if the link
        // href is not a valid URI.
        return Response
                .created(URI.create(selfLinkDto.getHref()))
                .entity(rackDto)
                .build();
    }

    /**
     * Imports the contents of a CSV into the system. Creates new racks and
     * optionally updates existing racks.
     *
     * @param csv The CSV contents.
     * @param doesUpdateExisting Indicates whether existing racks should be
     * updated.
     *
     * @return The batch result.
     *
     * @see #getRacksAsCsv
     * @throws IOException If unable to parse the CSV.
     * @throws InvalidParameterException If the CSV is null.
     */
    @POST
    @AuditLog
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createRacksFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean doesUpdateExisting) throws IOException {
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.RACK_NULL_CSV);
        }

        // updateExisting defaults to true, so an import overwrites matching racks unless the
        // client passes false.
        return rackService.importFromCsv(csv, doesUpdateExisting);
    }

    /**
     * Retrieves the rack identified by the given ID.
     *
     * @param rackId The ID of the rack to retrieve.
     * @param metricsValue The value of the metrics query parameter.
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.200.doc The rack with the given ID.
     * @response.representation.404.doc If the rack is not found.
     *
     * @return The rack.
     *
     * @throws EntityNotFoundException If the rack is not found.
     */
    @GET
    @Path("/{rack-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public RackDto getRack(
        @PathParam("rack-id") String rackId,
        @QueryParam("metrics") String metricsValue,
        @Context UriInfo uriInfo
    ) {
        // The lookup uses the sanitized ID, but the 404 message echoes the raw path value.
        RackDto rackDto = rackService.getRackById(StringUtils.sanitizeHtmlInput(rackId));

        if (rackDto == null) {
            throw new EntityNotFoundException("A rack with the ID '" + rackId + "' was not found.");
        }

        // The metrics parameter does not affect this response; only the self link is added.
        rackDto.addLink(restLinkBuilder.getLink(uriInfo, rackDto.getId()));
        return rackDto;
    }

    /**
     * Updates the rack identified by the given ID.
     *
     * @param rackId The ID of the rack to update.
     * @param rack The updated rack.
     * @param uriInfo The details of the incoming request.
     *
     * @return The updated rack.
     *
     * @throws InvalidParameterException If the rack ID in the entity does not
     * match the rack ID in the URL.
     * @throws InvalidParameterException If the rack is null.
     * @throws EntityNotFoundException If no rack exists with the given ID.
     */
    @PUT
    @AuditLog(logText = "Rack with id %s was updated", loggedProperties = "rackId")
    @Path("/{rack-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RackDto updateRack(@PathParam("rack-id") String rackId, @Valid RackDto rack, @Context UriInfo uriInfo) {
        // Check order: an unknown rack gives 404 before any body check, then a null body, then an
        // ID mismatch. The existence check uses the raw ID.
        if (!rackService.rackExists(rackId)) {
            throw new EntityNotFoundException("A rack with the ID '" + rackId + "' was not found.");
        } else if (rack == null) {
            throw new InvalidParameterException(MessageKeys.RACK_NULL_DEFINITION);
        } else if (!rackId.equals(rack.getId())) {
            // The mismatch check compares the raw path ID exactly, including case, with the ID in
            // the body.
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        RackDto updatedRack = rackService.updateRack(rack);
        updatedRack.addLink(restLinkBuilder.getLink(uriInfo, updatedRack.getId()));

        return updatedRack;
    }

    /**
     * Deletes the racks identified by the given query.
     *
     * @param uriInfo The details of the incoming request.
     *
     * @return The batch result.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteRacks(@Context UriInfo uriInfo) {
        // Without paging, every rack that matches the filters is deleted.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(
            QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters())
        );

        return rackService.deleteRacks(query);
    }

    /**
     * Deletes the rack identified by the given ID.
     *
     * @param rackId The ID of the rack to delete.
     *
     * @throws EntityNotFoundException If the rack is not found.
     */
    @DELETE
    @AuditLog(logText = "Rack with id %s was deleted", loggedProperties = "rackId")
    @Path("/{rack-id}")
    public void deleteRack(@PathParam("rack-id") String rackId) {
        // Existence is checked with the same raw ID that is passed to the delete, so both calls
        // see the same value.
        if (!rackService.rackExists(rackId)) {
            throw new EntityNotFoundException("A rack with the ID '" + rackId + "' was not found.");
        }

        rackService.deleteRack(rackId);
    }

    /**
     * Update a batch of rack dashboards with provided source rack.
     *
     * @param sourceId The ID of the source rack.
     *
     * @param uriInfo The details of the incoming request.
     *
     * @return Response containing batch process result
     */
    @PUT
    @AuditLog
    @Path("/{rack-id}/dashboard")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto copyRackDashboard(@PathParam("rack-id") String sourceId, @Context UriInfo uriInfo) {
        // The target racks come from the filters with no paging, so every match receives the
        // source rack's dashboard; the source ID itself is passed unsanitized.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return rackService.copyRackDashboard(query, sourceId);
    }

    /**
     * Retrieves points for the given rack identified by its ID.
     *
     * @param rackId The ID of the rack whose points to retrieve.
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.200.mediaType application/json
     * @response.representation.200.doc Returns an instance of
     * {@link QueryResult} representing all points for the given rack.
     * @response.representation.200.qname [name="points"]
     *
     * @return The points.
     *
     */
    @GET
    @Path("/{rack-id}/points")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getPoints(@PathParam("rack-id") String rackId, @Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // The rack ID is not checked for existence, so an unknown rack produces whatever the
        // service returns rather than a 404.
        QueryResult<PointDto> points = pointService.getPointsByRackId(StringUtils.sanitizeHtmlInput(rackId), query);

        for (PointDto pointDto : points.getResults()) {
            // Point links are built by the point resource's builder, so each href leads to
            // getPoint.
            pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return points;
    }

    /**
     * Retrieves circuits for the given rack identified by its ID.
     *
     * @param rackId The ID of the rack whose circuits to retrieve.
     * @param uriInfo The details of the incoming request.
     *
     * @response.representation.200.mediaType application/json
     * @response.representation.200.doc Returns an instance of
     * {@link QueryResult} representing all circuits for the given rack.
     * @response.representation.200.qname [name="circuits"]
     *
     * @return The circuits.
     *
     */
    @GET
    @Path("/{rack-id}/circuits")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<CircuitDto> getCircuits(@PathParam("rack-id") String rackId, @Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // As with points, no existence check is made on the rack; circuit links point to
        // getCircuit.
        QueryResult<CircuitDto> circuits = circuitService.getCircuitsByRackId(StringUtils.sanitizeHtmlInput(rackId), query);

        for (CircuitDto circuitDto : circuits.getResults()) {
            circuitDto.addLink(circuitRestLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }

        return circuits;
    }

}
