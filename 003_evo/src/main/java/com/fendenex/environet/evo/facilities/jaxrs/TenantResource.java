/*
 * Serves the versioned tenant REST endpoints, and also lists the points and circuits that belong
 * to one tenant. It reads and imports tenants as CSV, and handles single-tenant read, create,
 * update and delete, plus bulk update and delete driven by query parameters. Most handlers turn
 * the request's query parameters into a Query with QueryBuilder and pass it, or a path id run
 * through StringUtils.sanitizeHtmlInput, to the tenant, point or circuit service. The returned
 * DTOs get self links from one of three RestLinkBuilder fields, each tied to the resource method
 * that serves a single entity.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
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
 * The path template only matches a version segment of "v" followed by digits, so "/v1/tenants" and
 * "/v12/tenants" reach this class but "/latest/tenants" does not. Lombok's constructor takes only
 * the three final service fields, because the link builder fields already have initializers.
 */
@Controller
@RequiredArgsConstructor
@Path("/{v: v\\d+}/tenants")
public class TenantResource {

    private final TenantService tenantService;
    private final PointService pointService;
    private final CircuitService circuitService;

    /**
     * The self link for a tenant points at getTenant in this class, using the tenant id as the
     * path value.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getTenant");
    /**
     * Point and circuit links come from the getters of PointResource and CircuitResource, so
     * entries in the nested lists link to those resources rather than to a tenant path.
     */
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");
    private final RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder(CircuitResource.class, "getCircuit");

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<TenantDto> getTenants(@Context UriInfo uriInfo) {
        // All request query parameters are collapsed to one value per name before the Query is
        // built. This builder variant differs from the NoPaging one used by the bulk update and
        // delete handlers.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<TenantDto> queryResult = this.tenantService.getTenants(query);

        // The links are added to the DTOs inside the service's result after the query has run, so
        // only the returned page of tenants gets links.
        for (TenantDto tenantDto : queryResult.getResults()) {
            tenantDto.addLink(this.restLinkBuilder.getLink(uriInfo, tenantDto.getId()));
        }

        return queryResult;
    }

    /**
     * This method shares the collection path and GET verb with getTenants, so JAX-RS picks between
     * them by the media type the client accepts: text/csv comes here and JSON goes to getTenants.
     */
    @GET
    @AuditLog
    @Produces("text/csv")
    public Response getTenantsAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = this.tenantService.exportToCsv(query);

        // The download name is a localized message with ".csv" appended. The attachment
        // disposition tells the client to save the body as a file rather than display it.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_TENTANTS) + ".csv";

        return Response.ok(entity)
                .header("Content-Disposition", "attachment; filename=" + fileName)
                .build();
    }

    @GET
    @Path("/{tenant-id}/points")
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<PointDto> getPoints(@PathParam("tenant-id") String tenantId,
                                           @Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Only the sanitized form of the path id reaches the point service. The query parameters
        // still filter the tenant's points as in the other list handlers.
        QueryResult<PointDto> queryResult = this.pointService.getPointsByTenantId(StringUtils.sanitizeHtmlInput(tenantId), query);

        for (PointDto pointDto : queryResult.getResults()) {
            pointDto.addLink(this.pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return queryResult;
    }

    @GET
    @Path("/{tenant-id}/circuits")
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<CircuitDto> getCircuits(@PathParam("tenant-id") String tenantId,
                                           @Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // This follows the same steps as getPoints, but the circuit service, circuit links and
        // circuit DTOs take the place of their point counterparts.
        QueryResult<CircuitDto> queryResult = this.circuitService.getCircuitsByTenantId(StringUtils.sanitizeHtmlInput(tenantId), query);

        for (CircuitDto circuitDto : queryResult.getResults()) {
            circuitDto.addLink(this.circuitRestLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }

        return queryResult;
    }

    @POST
    @AuditLog(logText = "New tenant named %s was created",
            loggedProperties = "tenantDto.name")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTenant(@Valid TenantDto tenantDto,
                                   @Context UriInfo uriInfo) {
        if (tenantDto == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        // The service's returned DTO replaces the request DTO, so the self link and response use
        // whatever id the service assigned.
        tenantDto = this.tenantService.createTenant(tenantDto);

        LinkDto selfLinkDto = this.restLinkBuilder.getLink(uriInfo, tenantDto.getId());
        tenantDto.addLink(selfLinkDto);

        // The response is 201 Created, with the self link's href as the Location header and the
        // created tenant as the body.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(tenantDto).build();
    }

    /**
     * A CSV body posted to the collection is imported in bulk. When the updateExisting parameter
     * is absent, it defaults to true, so callers must pass "updateExisting=false" explicitly to
     * turn it off.
     */
    @POST
    @AuditLog
    @Consumes({"text/csv"})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto createTenantsFromCsv(String csv,
                                               @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting) throws IOException {
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_CSV);
        }

        return this.tenantService.importFromCsv(csv, updateExisting);
    }

    @GET
    @Path("/{tenant-id}")
    @Produces({MediaType.APPLICATION_JSON})
    public TenantDto getTenant(@PathParam("tenant-id") String tenantId,
                                   @Context UriInfo uriInfo) {
        // A null result from the service means no tenant has the sanitized id. It is reported as
        // not found.
        TenantDto tenantDto = this.tenantService.getTenantById(StringUtils.sanitizeHtmlInput(tenantId));

        if (tenantDto == null) {
            throw new EntityNotFoundException("A tenant with the ID '" + tenantId + "' was not found.");
        }

        tenantDto.addLink(this.restLinkBuilder.getLink(uriInfo, tenantDto.getId()));

        return tenantDto;
    }

    @PUT
    @AuditLog(logText = "Tenant with id %s was updated",
            loggedProperties = "tenantId")
    @Path("/{tenant-id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public TenantDto updateTenant(@PathParam("tenant-id") String tenantId,
                                @Valid TenantDto updateTemplate,
                                @Context UriInfo uriInfo) {
        // The tenant's existence is checked before the body, so a PUT to an unknown id fails on
        // the id even when the body is missing.
        if (this.tenantService.getTenantById(StringUtils.sanitizeHtmlInput(tenantId)) == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, tenantId);
        }

        if (updateTemplate == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }

        // The id in the URL must equal the id in the body. For example, a PUT to ".../tenants/a"
        // with a body id of "b" is rejected before the service is called.
        if (!tenantId.equals(updateTemplate.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        TenantDto tenantDto = this.tenantService.updateTenant(updateTemplate);
        tenantDto.addLink(this.restLinkBuilder.getLink(uriInfo, tenantDto.getId()));

        return tenantDto;
    }

    /**
     * A PUT to the collection applies the template to every tenant that the query parameters
     * select. The outcome is returned as a BatchResultDto instead of the updated tenants.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto updateTenants(@Valid TenantDto template,
                                            @Context UriInfo uriInfo) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }

        // The NoPaging builder is used here, so the update is not limited to one page of matches.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return this.tenantService.updateTenants(template, query);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto deleteTenants(@Context UriInfo uriInfo) {
        // The query parameters act as the filter for which tenants are deleted. It is built
        // without paging, like the one in updateTenants.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return this.tenantService.deleteTenants(query);
    }

    @DELETE
    @AuditLog(logText = "Tenant with id %s was deleted",
            loggedProperties = "tenantId")
    @Path("/{tenant-id}")
    public void deleteTenant(@PathParam("tenant-id") String tenantId) {
        // An unknown id is reported as not found before any delete is attempted.
        if (this.tenantService.getTenantById(StringUtils.sanitizeHtmlInput(tenantId)) == null) {
            throw new EntityNotFoundException("A tenant with the ID '" + tenantId + "' was not found.");
        }
        
        // Because the method returns void, JAX-RS answers a successful delete with 204 No Content.
        this.tenantService.deleteTenant(tenantId);
    }
}
