/*
 * Serves points over REST under a versioned path, handing each operation to PointService. Single
 * points and list entries get a self link from a RestLinkBuilder aimed at getPoint, keyed by the
 * point id. The collection path takes both JSON and CSV: GET chooses between getPoints and
 * getPointsAsCsv by the requested media type, and PUT chooses between createPointsFromCsv and
 * updatePoints by the request body's content type. Bulk update and bulk delete use a Query built
 * without paging, while the reads page.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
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

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * <p>
 *     REST methods for Points.
 * </p>
 */
@RequiredArgsConstructor
@Controller
@Path("/{v: v\\d+}/points")
public class PointResource
{
    private final PointService pointService;

    /**
     * Name of the method that is called to get the link at which a Point can be retrieved
     */
    public static final String SELF_LINK_METHOD = "getPoint";

    /**
     * The builder targets the method named by SELF_LINK_METHOD, so that constant must stay equal
     * to getPoint's name.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), SELF_LINK_METHOD);

    @POST
    @AuditLog(logText = "Point with name %s was created", loggedProperties = "pointDto.name")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPoint(@Valid PointDto pointDto, @Context UriInfo uriInfo)
    {
        // @Valid does not reject a null body, so a missing body is checked explicitly.
        if (pointDto == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        PointDto createdPointDto = pointService.createPoint(pointDto);

        // The link uses the id of the point the service returns, not of the request body.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdPointDto.getId());
        createdPointDto.addLink(selfLinkDto);

        return Response
                .created(URI.create(selfLinkDto.getHref()))
                .entity(createdPointDto)
                .build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getPoints(@Context UriInfo uriInfo)
    {
        // parse query parameters
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // return query result
        QueryResult<PointDto> qr = pointService.getPoints(query);
        // Each result DTO is given its self link in place before the result is returned.
        qr.getResults().forEach(p -> p.addLink(restLinkBuilder.getLink(uriInfo, p.getId())));
        return qr;
    }

    @GET
    @Path("/{point-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PointDto getPoint(@PathParam("point-id") String pointId, @Context UriInfo uriInfo)
    {
        // The id goes through sanitizeHtmlInput before the lookup, but the not-found message below
        // quotes the raw path value.
        PointDto pointDto = pointService.getPoint(StringUtils.sanitizeHtmlInput(pointId), false);
        if (pointDto == null)
        {
            throw new EntityNotFoundException("A point with the ID '" + pointId + "' was not found.");
        }
        pointDto.addLink(restLinkBuilder.getLink(uriInfo, pointDto.getId()));
        return pointDto;
    }

    /**
     * Shares the collection path and GET with getPoints; JAX-RS routes here when the client asks
     * for text/csv.
     */
    @GET
    @AuditLog
    @Produces("text/csv")
    public Response getPointsAsCsv(@Context UriInfo uriInfo) throws IOException {
        // parse query parameters
        Query qry = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // export results to csv
        String csv = pointService.exportToCsv(qry);

        // return csv result
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_POINTS) + ".csv";
        // The attachment file name is a localized message with .csv appended, so it follows the
        // request's locale as LocaleService formats it.
        return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    @PUT
    @AuditLog
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createPointsFromCsv(String csv) throws IOException {
        if( csv == null ){
            throw new InvalidParameterException(MessageKeys.POINT_NULL_CSV);
        }

        return pointService.importFromCsv(csv);
    }

    @PUT
    @AuditLog(loggedProperties = "pointId", logText = "Point with id %s was updated")
    @Path("/{point-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PointDto updatePoint(@PathParam("point-id") String pointId, @Valid PointDto updateTemplate, @Context UriInfo uriInfo)
    {
        // The body must be present, and its id must equal the path id; for example PUT
        // /v1/points/42 with a body id of 43 fails with the mismatch error before the service is
        // called.
        if (updateTemplate == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        if (!pointId.equals(updateTemplate.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // Only the template is passed on, since its id has just been shown to match the path; a
        // null result is reported as not found.
        PointDto pointDto = pointService.updatePoint(updateTemplate);
        if(pointDto == null){
            throw new EntityNotFoundException("A point with the UUID '"+pointId+"' was not found.");
        }

        pointDto.addLink(restLinkBuilder.getLink(uriInfo, pointDto.getId()));
        return pointDto;
    }

    @PUT
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updatePoints(@Valid PointDto p, @Context UriInfo uriInfo)
    {
        // parse query parameters
        Query qry = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // use params and updatedTemplate to update matching points
        return pointService.updatePoints(qry, p);
    }

    /**
     * The literal resetEstimatedValue segment puts this under its own two-segment path, apart from
     * the single-id routes.
     */
    @PUT
    @AuditLog
    @Path("/resetEstimatedValue/{point-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PointDto resetEstimatedValue(@PathParam("point-id") String pointId, @Context UriInfo uriInfo) {

        // Unlike getPoint, the id is passed to the service without HTML sanitizing.
        PointDto dto = pointService.getPoint(pointId, false);
        if( dto == null ){
            throw new EntityNotFoundException("The point with ID '"+pointId+"' was not found.");
        }

        pointService.resetEstimatedValue(dto);
        // Returns the DTO that was loaded before the reset and passed to the service, without a
        // self link.
        return dto;
    }

    /**
     * DELETE on the collection removes every point matched by the unpaged query and reports the
     * outcome as a batch result.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deletePoints(@Context UriInfo uriInfo)
    {
        // parse query parameters
        Query qry = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // delete all points that match the query
        return pointService.deletePoints(qry);
    }

    @DELETE
    @AuditLog(logText = "Point with id %s was deleted", loggedProperties = "pointId")
    @Path("/{point-id}")
    public void deletePoint(@PathParam("point-id") String pointId)
    {
        // The void return gives an empty 204 response on success.
        pointService.deletePoint(pointId);
    }
}
