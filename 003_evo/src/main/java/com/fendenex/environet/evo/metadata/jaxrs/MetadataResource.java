/*
 * Exposes read-only JSON metadata endpoints under a versioned meta path and hands each one to
 * MetadataService. Endpoints that take filters turn the request's query parameters into a
 * single-value map and build a Query, or a DataSetQuery bound to the category from the path,
 * before calling the service; the rest call it with no arguments. The version segment is matched
 * by the path pattern but no method reads it. The category list endpoint answers 501 in plain
 * text.
 */
package com.fendenex.environet.evo.metadata.jaxrs;

import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DevicesMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.PointsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportletsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemUnitsDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.TenantsMetadataDto;
import com.fendenex.environet.evo.metadata.svc.MetadataService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

import static com.fendenex.environet.evo.query.QueryBuilder.toSingleValueMap;

/**
 * The path matches v followed by digits, e.g. /v1/meta or /v12/meta, so a request such as /vX/meta
 * is not routed here.
 */
@Controller
@Path("/{v: v\\d+}/meta")
@AllArgsConstructor
public class MetadataResource {

    /**
     * Injected through the all-args constructor that Lombok generates.
     */
    private final MetadataService metadataService;

    /**
     * Returns combined metadata information for the system elements.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemMetadataDto getSystemMetadata() {
        return metadataService.getSystemMetadata();
    }

    @GET
    @Path("/units")
    @Produces(MediaType.APPLICATION_JSON)
    public SystemUnitsDto getSystemUnits() {
        return metadataService.getSystemUnits();
    }

    /**
     * Unfiltered dataset metadata; the per-category variant below accepts query parameters.
     */
    @GET
    @Path("/dataset")
    @Produces(MediaType.APPLICATION_JSON)
    public DataSetMetadataDto getDataSetMetadata() { return metadataService.getDataSetMetadata(); }

    @GET
    @Path("/dataset/categories/{category-name}")
    @Produces(MediaType.APPLICATION_JSON)
    public DataSetCategoryMetadataDto getDataSetCategoryMetadata(@PathParam("category-name") String category, @Context UriInfo uriInfo) {
        // Query parameters go through toSingleValueMap before parsing, and the category from the
        // path is passed to the builder on its own.
        DataSetQuery dataSetQuery =
                DataSetQueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()), category);

        return metadataService.getDataSetCategoryMetadata(dataSetQuery);
    }

    @GET
    @Path("/dataset/categories")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDataSetCategoriesMetadata() {
        // Returns a plain-text 501 body even though the method declares JSON output.
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }

    @GET
    @Path("/points")
    @Produces(MediaType.APPLICATION_JSON)
    public PointsMetadataDto getPointsMetadata(@Context UriInfo uriInfo) {
        // Points, devices and tenants share this pattern: every query parameter is offered to
        // QueryBuilder, and the resulting Query is the service's only input.
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));
        return metadataService.getPointsMetadata(query);
    }

    @GET
    @Path("/devices")
    @Produces(MediaType.APPLICATION_JSON)
    public DevicesMetadataDto getDevicesMetadata(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));
        return metadataService.getDevicesMetadata(query);
    }

    @GET
    @Path("/reports")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportsMetadataDto getReportsMetadata() {
        return metadataService.getReportsMetadata();
    }

    @GET
    @Path("/reportlets")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportletsMetadataDto getReportletsMetadata() {
        return metadataService.getReportletsMetadata();
    }

    @GET
    @Path("/tenants")
    @Produces(MediaType.APPLICATION_JSON)
    public TenantsMetadataDto getTenantsMetadata(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));
        return metadataService.getTenantsMetadata(query);
    }
}
