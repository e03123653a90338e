/*
 * Publishes devices over a versioned REST path and also serves each device's points and circuits.
 * Requests are parsed into a Query or a path id and handed to DeviceService, PointService or
 * CircuitService. Device results pass through DeviceService.hideDevicePasswords before a self link
 * is attached. Three link builders let devices, points and circuits each link to their own
 * resource's single-item handler. On the collection path, GET and PUT each have two handlers,
 * split by media type, so JSON and CSV reach different methods.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

@Controller
@Path("/{v: v\\d+}/devices")
@RequiredArgsConstructor
public class DeviceResource {

    private final DeviceService deviceService;
    private final PointService pointService;
    private final CircuitService circuitService;
    /**
     * Device links target getDevice in this class. The two builders below target getPoint in
     * PointResource and getCircuit in CircuitResource, so the nested listings link to those
     * resources' routes.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getDevice");
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");
    private final RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder(CircuitResource.class, "getCircuit");

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<DeviceDto> getDevices(
            @QueryParam("metrics") String metrics,
            @Context UriInfo uriInfo) {

        // The full query-parameter map, metrics included, is flattened to one value per key and
        // parsed into a paged Query.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<DeviceDto> queryResult = deviceService.getDevices(query);
        // Every device on the page is masked and then linked. An empty page is returned unchanged.
        for (DeviceDto deviceDto : queryResult.getResults()) {
            // hide any sensitive property data
            DeviceService.hideDevicePasswords(deviceDto);
            deviceDto.addLink(restLinkBuilder.getLink(uriInfo, deviceDto.getId()));
        }
        return queryResult;
    }

    @GET
    @AuditLog
    @Produces({"text/csv"})
    public Response getDevicesAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String csv = deviceService.exportToCsv(query);
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_DEVICES) + ".csv";
        return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    @GET
    @Path("/{device-id}")
    @Produces({MediaType.APPLICATION_JSON})
    public DeviceDto getDevice(
            @PathParam("device-id") String deviceId,
            @QueryParam("metrics") String metrics,
            @Context UriInfo uriInfo) {

        // Only the sanitized id reaches the service. The raw id appears in the not-found message.
        DeviceDto deviceDto = deviceService.getDevice(StringUtils.sanitizeHtmlInput(deviceId));
        if (deviceDto == null) {
            throw new EntityNotFoundException("A device with the ID '" + deviceId + "' was not found.");
        }

        // hide any sensitive property data
        DeviceService.hideDevicePasswords(deviceDto);
        deviceDto.addLink(restLinkBuilder.getLink(uriInfo, deviceDto.getId()));
        return deviceDto;
    }

    @PUT
    @AuditLog(logText = "Device with id %s was updated", loggedProperties = "deviceId")
    @Path("/{device-id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public DeviceDto updateDevice(
            @PathParam("device-id") String deviceId,
            @Valid DeviceDto template,
            @Context UriInfo uriInfo) {

        if (template == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        // The path id overwrites the body id, so the update always targets the device named in the
        // URL. The service is called with a fixed true as its second argument.
        template.setId(deviceId);
        DeviceDto deviceDto = deviceService.updateDevice(template, true);

        // hide any sensitive property data
        DeviceService.hideDevicePasswords(deviceDto);
        deviceDto.addLink(restLinkBuilder.getLink(uriInfo, deviceDto.getId()));
        return deviceDto;
    }

    /**
     * This PUT on the collection path consumes text/csv. updateDevices below takes the JSON PUT on
     * the same path, and the Content-Type header decides which one runs.
     */
    @PUT
    @AuditLog
    @Consumes({"text/csv"})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto createDevicesFromCsv(String csv, @QueryParam("validatePoints") Boolean validatePoints) throws IOException {
        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_CSV);
        }
        // validatePoints is a Boolean, so an absent parameter arrives as null. Null and false both
        // give false, and only an explicit true turns validation on.
        boolean validate = (validatePoints != null) && validatePoints;
        return deviceService.importFromCsv(csv, validate);
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto updateDevices(@Valid DeviceDto template, @Context UriInfo uriInfo) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        // The template goes to the service together with a Query built by the no-paging builder.
        // The service decides which devices the template is applied to.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return deviceService.updateDevices(template, query);
    }

    @POST
    @AuditLog(loggedProperties = "deviceDtos.name", logText = "Device(s) with name(s) %s was/were created")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto createDevices(@Valid List<DeviceDto> deviceDtos,
            @QueryParam("sourceId") String sourceId,
            @QueryParam("validatePoints") boolean validatePoints,
            @Context UriInfo uriInfo) {
        // A missing body is rejected before the service sees the list. An empty list is passed on
        // as is.
        if (deviceDtos == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }
        // Here validatePoints is a primitive boolean, so JAX-RS supplies false when the parameter
        // is absent. sourceId goes through sanitizeHtmlInput whether or not it was given.
        return deviceService.createDevices(deviceDtos, StringUtils.sanitizeHtmlInput(sourceId), validatePoints);
    }

    @DELETE
    @AuditLog(logText = "Device with id %s was deleted", loggedProperties = "deviceId")
    @Path("/{device-id}")
    public void deleteDevice(@PathParam("device-id") String deviceId) {
        // The sanitized id goes straight to the service with no prior lookup. A normal return
        // gives an empty 204 response.
        deviceService.deleteDevice(StringUtils.sanitizeHtmlInput(deviceId));
    }

    @DELETE
    public BatchResultDto deleteDevices(@Context UriInfo uriInfo) {
        // The bulk delete targets whatever the no-paging query selects. Unlike the single-item
        // delete, it carries no @AuditLog.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return deviceService.deleteDevices(query);
    }

    @GET
    @Path("/{device-id}/ping")
    @Produces({MediaType.APPLICATION_JSON})
    public Response pingDevice(@PathParam("device-id") String deviceId) {
        // The 204 is returned only if pingDevice finishes without throwing. Any exception from the
        // service skips it.
        deviceService.pingDevice(StringUtils.sanitizeHtmlInput(deviceId));
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("/{device-id}/force-poll")
    @Produces({MediaType.APPLICATION_JSON})
    public Response forcePollDevice(@PathParam("device-id") String deviceId) {
        deviceService.forcePollDevice(deviceId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @PUT
    @AuditLog
    @Path("/{device-id}/point-config")
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto updateDevicesPointConfig(@PathParam("device-id") String templateDeviceId,
            @Context UriInfo uriInfo) {

        // The path id names the template device whose point configuration is copied. The no-paging
        // query selects the devices that receive it.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return deviceService.copyDevicePointConfig(query, StringUtils.sanitizeHtmlInput(templateDeviceId));
    }

    @PUT
    @AuditLog
    @Path("/{device-id}/dashboard")
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto copyDeviceDashboard(@PathParam("device-id") String sourceDeviceId,
            @Context UriInfo uriInfo) {

        // This works like the point-config copy: the path id is the source device, and the query
        // selects the targets for copyDeviceDashboard.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return deviceService.copyDeviceDashboard(query, StringUtils.sanitizeHtmlInput(sourceDeviceId));
    }

    @GET
    @Path("/{device-id}/points")
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<PointDto> getPoints(@PathParam("device-id") String deviceId, @Context UriInfo uriInfo) {

        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Points are fetched by the sanitized device id with a paged query. Each point links to
        // PointResource's getPoint route, not to a path under /devices.
        QueryResult<PointDto> queryResult = pointService.getPointsByDeviceId(StringUtils.sanitizeHtmlInput(deviceId), query);
        for (PointDto pointDto : queryResult.getResults()) {
            pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }
        return queryResult;
    }

    @GET
    @Path("/{device-id}/circuits")
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<CircuitDto> getCircuits(@PathParam("device-id") String deviceId, @Context UriInfo uriInfo) {

        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // This mirrors getPoints for circuits, linking each circuit to CircuitResource's
        // getCircuit route.
        QueryResult<CircuitDto> queryResult = circuitService.getCircuitsByDeviceId(StringUtils.sanitizeHtmlInput(deviceId), query);
        for (CircuitDto circuitDto : queryResult.getResults()) {
            circuitDto.addLink(circuitRestLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }
        return queryResult;
    }

    @POST
    @AuditLog
    @Path("/{device-id}/optimize-polling")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response optimizePolling(@PathParam("device-id") String deviceId,
            DeviceDto deviceDto, @Context UriInfo uriInfo) {

        // The path id and body go to the service as received. Once the call returns, the reply is
        // a bare 204.
        deviceService.optimizePolling(deviceId, deviceDto);
        return Response.status(204).build();
    }
}
