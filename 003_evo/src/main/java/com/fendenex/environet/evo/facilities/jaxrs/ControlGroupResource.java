/*
 * Exposes control groups over a versioned REST path: JSON and CSV listing, JSON create, CSV bulk
 * import, fetch by id, update, and delete by id or by query. Each handler turns the request's
 * query parameters or path id into a call on ControlGroupService. Where JSON entities are
 * returned, each one gets a self link from the shared RestLinkBuilder before the response goes
 * out. The resource keeps no state of its own beyond the service and the link builder.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.svc.ControlGroupService;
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

import java.io.IOException;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The {v: v\d+} template matches a version segment such as v1 or v12, so /v2/control-groups
 * reaches this class and /2/control-groups does not.
 */
@Controller
@Path("/{v: v\\d+}/control-groups")
@RequiredArgsConstructor
public class ControlGroupResource {

    private final ControlGroupService controlGroupService;
    /**
     * The link builder is given this class and the name of its single-item GET handler,
     * getControlGroup, as the link target.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getControlGroup");

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<ControlGroupDto> getControlGroups(@Context UriInfo uriInfo) {
        // Query parameters are collapsed to one value per key before QueryBuilder parses them into
        // a Query. The CSV export uses the same paged builder, while the bulk delete uses the
        // no-paging one.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<ControlGroupDto> queryResult = controlGroupService.getControlGroups(query);
        // Each DTO on the page gets its own self link from its id. An empty page skips the loop
        // and is returned as is.
        for (ControlGroupDto controlGroupDto : queryResult.getResults()) {
            controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));
        }
        return queryResult;
    }

    /**
     * This handler shares the collection path with the JSON GET above. JAX-RS picks between the
     * two by the request's Accept header, and text/csv selects this one.
     */
    @GET
    @Produces({"text/csv"})
    public Response getControlGroupsAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = controlGroupService.exportToCsv(query);
        // The file name is a localized message plus a .csv suffix. The Content-Disposition
        // attachment header tells clients to save the body as a file.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_CONTROL_GROUPS) + ".csv";
        return Response.ok(entity).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    @POST
    @AuditLog(logText = "New control group named  %s was created", loggedProperties = "controlGroupDto.name")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createControlGroup(ControlGroupDto controlGroupDto, @Context UriInfo uriInfo) {
        // A missing JSON body arrives as null and is rejected before the service is called.
        if (controlGroupDto == null) {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);
        }
        ControlGroupDto createdControlGroupDto = controlGroupService.createControlGroup(controlGroupDto);
        // The link is built from the id the service returned, so it must come after the create
        // call. Its href also becomes the Location URI of the 201 Created response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdControlGroupDto.getId());
        createdControlGroupDto.addLink(selfLinkDto);
        URI uri = UriBuilder.fromUri(selfLinkDto.getHref()).build();
        return Response.created(uri).entity(createdControlGroupDto).build();
    }

    /**
     * This handler has the same POST path as the JSON create. A text/csv Content-Type routes the
     * request here, and the result is a BatchResultDto rather than a created entity.
     */
    @POST
    @AuditLog
    @Consumes({"text/csv"})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto createControlGroupsFromCsv(String csv) throws IOException {
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_CSV);
        }

        return controlGroupService.importFromCsv(csv);
    }

    @GET
    @Path("/{control-group-id}")
    @Produces({MediaType.APPLICATION_JSON})
    public ControlGroupDto getControlGroup(@PathParam("control-group-id") String controlGroupId, @Context UriInfo uriInfo) {
        // The sanitized id is used only for the lookup. The not-found message quotes the raw path
        // id.
        ControlGroupDto controlGroupDto = controlGroupService.getControlGroup(StringUtils.sanitizeHtmlInput(controlGroupId));
        if (controlGroupDto == null) {
            throw new EntityNotFoundException("A controlGroup with the ID '" + controlGroupId + "' was not found.");
        }
        controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));
        return controlGroupDto;
    }

    @PUT
    @AuditLog(logText = "Control group with id  %s was updated", loggedProperties = "controlGroupId")
    @Path("/{control-group-id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public ControlGroupDto updateControlGroup(@PathParam("control-group-id") String controlGroupId,
            ControlGroupDto updateTemplate, @Context UriInfo uriInfo) {

        // Checks run in a fixed order: null body, then existence, then id match. For PUT
        // /v1/control-groups/42 with body id 43, a missing group 42 is reported first. Here a
        // missing group raises InvalidParameterException, not the EntityNotFoundException used by
        // the GET.
        if (updateTemplate == null) {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);
        }

        ControlGroupDto existingControlGroupDto = controlGroupService.getControlGroup(StringUtils.sanitizeHtmlInput(controlGroupId));

        if (existingControlGroupDto == null) {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_ID_NOT_FOUND, controlGroupId);
        }

        // The raw path id is compared with the body id. A null body id also fails, because equals
        // returns false for null.
        if (!controlGroupId.equals(updateTemplate.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        ControlGroupDto controlGroupDto = controlGroupService.updateControlGroup(updateTemplate);
        controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));
        return controlGroupDto;
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto deleteControlGroups(@Context UriInfo uriInfo) {
        // The query from the request parameters is built with the no-paging builder and passed to
        // the service. The outcome comes back as a BatchResultDto.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return controlGroupService.deleteControlGroups(query);
    }

    @DELETE
    @AuditLog(logText = "Control group with id %s was deleted", loggedProperties = "controlGroupId")
    @Path("/{control-group-id}")
    public void deleteControlGroup(@PathParam("control-group-id") String controlGroupId) {
        // Existence is checked first, so an unknown id raises EntityNotFoundException. On success
        // the void return gives an empty 204 response.
        ControlGroupDto existingControlGroupDto = controlGroupService.getControlGroup(StringUtils.sanitizeHtmlInput(controlGroupId));
        if (existingControlGroupDto == null) {
            throw new EntityNotFoundException("A Control Group with the ID '" + controlGroupId + "' was not found.");
        }

        controlGroupService.deleteControlGroup(controlGroupId);
    }
}
