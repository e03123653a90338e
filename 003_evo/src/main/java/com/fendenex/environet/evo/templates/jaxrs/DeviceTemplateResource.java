package com.fendenex.environet.evo.templates.jaxrs;

import static com.fendenex.environet.evo.query.QueryBuilder.toSingleValueMap;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import jakarta.validation.Valid;

import java.util.List;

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
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * Represents a REST service resource for importing and managing device templates.
 */
@Controller
@Path("/{v: v\\d+}/device-templates")
@RequiredArgsConstructor
public class DeviceTemplateResource {

    private final DeviceTemplateService deviceTemplateService;

    /**
     * Built once per resource instance. Links point at the getDeviceTemplate method, so renaming
     * that method or its path breaks every "self" link this class adds.
     */
    private final RestLinkBuilder restLinkBuilder =
            new RestLinkBuilder(getClass(), "getDeviceTemplate");

    /**
     * Returns a list of DeviceTemplateDto objects based on the filters and paging parameters
     * specified
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<DeviceTemplateDto> getDeviceTemplates(@Context final UriInfo uriInfo) {

        // Each request parameter is reduced to a single value, so a repeated parameter keeps only
        // one of its values. Filtering and paging both come from the query string.
        Query query = QueryBuilder
                .buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<DeviceTemplateDto> queryResult = deviceTemplateService.getDeviceTemplates(
                query);

        // add "self" links to the device template objects while looping over the list of device
        // templates to send them back.
        for (DeviceTemplateDto deviceTemplateDto : queryResult.getResults()) {
            // Each link is built from the incoming request's UriInfo, so its base URI follows the
            // address the client used.
            deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));
        }

        return queryResult;
    }

    /**
     * Returns a single DeviceTemplateDto object based on the specified ID. Returns 404 (not found)
     * if the device template is not found and returns 200 (OK) otherwise.
     */
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public DeviceTemplateDto getDeviceTemplate(@PathParam("id") String id,
            @Context UriInfo uriInfo) {

        // A null here means no template has this ID. It becomes a 404 below, before any link is
        // added.
        DeviceTemplateDto deviceTemplateDto = deviceTemplateService.getDeviceTemplate(id);

        // if entity not found, throw the 404 exception
        if (deviceTemplateDto == null) {
            throw new EntityNotFoundException(
                    "A device template with the ID '" + id + "' was not found.");
        }

        deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));

        return deviceTemplateDto;
    }

    /**
     * Updates a device template and returns the updated object as a DeviceTemplateDto.
     * Returns 404 (not found) if the device template was not found, 400 (bad request) if there was a
     * problem reading data from the request, 200 (OK) if the update is successfully.
     */
    @PUT
    @AuditLog(loggedProperties = "id", logText = "Device template with id %s was updated")
    @Path("/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public DeviceTemplateDto updateDeviceTemplate(@PathParam("id") String id,
            @Valid DeviceTemplateDto dto,
            @Context UriInfo uriInfo) {

        // if the device template not found, throw the 404 exception
        if (!deviceTemplateService.deviceTemplateExists(id)) {
            // The existence check runs before the null and ID checks. An unknown ID therefore gets
            // a 404 even when the body is missing or mismatched.
            throw new EntityNotFoundException(
                    "A device template with the ID '" + id + "' was not found.");
        }

        // if the dto is null, throw the 400 exception
        if (dto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        // if the ID specified in the URL does not match the ID in the definition, throw 400 error
        if (!id.equals(dto.getId())) {
            // The path ID is the authority. A body with a null ID also fails here, so an update
            // can never be redirected to another template.
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // update the item and return an updated DTO
        DeviceTemplateDto deviceTemplateDto = deviceTemplateService.updateDeviceTemplate(dto);

        // The link uses the ID from the returned DTO, so whatever the service returns must carry
        // its ID.
        deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));

        return deviceTemplateDto;
    }

    /**
     * Imports one ore more device templates. Importing device template adds it to the system for
     * later use. Returns a batch result that indicated which operations were successful and which
     * failed. Returns 400 (bad request) if there was a problem reading from the request and 200
     * (ok) if the operation was successful
     */
    @POST
    @AuditLog(logText = "Device template(s) named %s was/were imported", loggedProperties =
            "deviceTemplateDtos.name")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto importDeviceTemplate(
            @Valid List<DeviceTemplateDto> deviceTemplateDtos,
            @Context UriInfo uriInfo) {

        // if the deviceTemplateDtos is null, throw the 400 exception
        if (deviceTemplateDtos == null) {
            // A missing body is rejected here. An empty list is passed through to the service, and
            // the per-item outcomes come back in the batch result instead of as an HTTP error.
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        // import the specified device templates
        return deviceTemplateService.importDeviceTemplates(deviceTemplateDtos);
    }

    /**
     * Deletes multiple device templates. The templates to delete are specified in the query.
     * Returns a batch result object that shows which deletion operations were successful and which
     * ones failed.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto deleteDeviceTemplates(@Context UriInfo uriInfo) {

        // No paging is applied, so a query with no filters covers every template the service lets
        // this query reach. Unlike the single delete, this bulk delete has no audit log entry.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(
                toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceTemplateService.deleteDeviceTemplates(query);
    }

    /**
     * Deletes a single device template by ID.
     */
    @DELETE
    @AuditLog(logText = "Device template with id %s was deleted", loggedProperties = "id")
    @Path("/{id}")
    public void deleteDeviceTemplate(@PathParam("id") String id) {

        // No 404 check is made here. What happens for an unknown ID depends only on the service.
        deviceTemplateService.deleteDeviceTemplate(id);
    }
}
