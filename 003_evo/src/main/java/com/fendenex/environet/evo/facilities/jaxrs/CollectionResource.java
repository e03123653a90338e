/*
 * Serves collection endpoints over CollectionService, centred on the input points associated with
 * a collection. A PATCH adds associations, GET requests list the input points or the inputs and
 * outputs together, DELETE requests remove one or many associations, and one GET evaluates a trial
 * formula. Listings turn query parameters into a Query and give each point a self link that
 * targets PointResource.getPoint, so clients follow point URLs and not collection URLs. Collection
 * ids from the path are sanitized before they reach the service, and the PATCH and input-point
 * listing handlers first check that the collection exists.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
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

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST/JAX-RS Resource for managing collections.
 *
 */
@AllArgsConstructor
@Controller
@Path("/{v: v\\d+}/collections")
public class CollectionResource
{
    private final CollectionService collectionService;

    /**
     * Built for PointResource and not this class, because the entities linked from this resource
     * are points.
     */
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder( PointResource.class, "getPoint" );

    @POST
    @AuditLog
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createCollection()
    {
        return Response.status( 501 )
                .entity( "Not implemented" )
                .type( MediaType.TEXT_PLAIN )
                .build();
    }

    @GET
    @Path("/{collection-id}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getCollection()
    {
        return Response.status( 501 )
                .entity( "Not implemented" )
                .type( MediaType.TEXT_PLAIN )
                .build();
    }

    @PUT
    @AuditLog
    @Path("/{collection-id}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updateCollection( @Context UriInfo uriInfo )
    {
        return Response.status( 501 )
                .entity( "Not implemented" )
                .type( MediaType.TEXT_PLAIN )
                .build();
    }

    @DELETE
    @AuditLog
    @Path("/{collection-id}")
    public Response deleteCollection()
    {
        return Response.status( 501 )
                .entity( "Not implemented" )
                .type( MediaType.TEXT_PLAIN )
                .build();
    }

    /**
     * Adds input points to an existing collection. The checks run in a fixed order: an unknown
     * collection, then a null body, then a body id that differs from the path id. So a PATCH to an
     * unknown id with an empty body reports not-found. Only after all three checks is the DTO
     * handed to the service.
     */
    @PATCH
    @Consumes({ MediaType.APPLICATION_JSON })
    @Path("/{collection-id}")
    public void addInputPointAssociations( @PathParam("collection-id") String collectionId, CollectionDto collectionDto, @Context UriInfo uriInfo )
    {
        if ( !collectionService.collectionExists( StringUtils.sanitizeHtmlInput( collectionId ) ) )
        {
            throw new EntityNotFoundException( "A collection with the ID '" + collectionId + "' was not found." );
        }

        if ( collectionDto == null )
        {
            throw new InvalidParameterException( MessageKeys.COLLECTION_NULL_DEFINITION );
        }

        // Compares the path value with the id carried in the body, for example /collections/5 with
        // body id 6 is rejected with GENERAL_ENTITY_URL_ID_MISMATCH.
        if ( !collectionId.equals( collectionDto.getId() ) )
        {
            throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );
        }

        collectionService.addInputPointAssociations( collectionDto );
    }

    /**
     * Evaluates a formula against the collection and returns the service's test result. pointId,
     * formula, type and precision are query parameters, so any that are absent arrive as null.
     * JAX-RS converts type from its string form into PointType, and a value it cannot convert
     * makes the runtime reject the request before this method runs. The collection and point ids
     * are sanitized, and the formula and precision are passed on as given.
     */
    @GET
    @Path("/{collection-id}/test-formula")
    @Produces({ MediaType.APPLICATION_JSON })
    public FormulaTestResultDto testCollectionFormula( @PathParam("collection-id") String collectionId, @QueryParam(value = "pointId") String pointId, @QueryParam(value = "formula") String formula, @QueryParam(value = "type") PointType type,
                                                       @QueryParam(value = "precision") Integer precision )
    {
        return collectionService.testCollectionFormula( StringUtils.sanitizeHtmlInput( collectionId ), StringUtils.sanitizeHtmlInput( pointId ), formula, type, precision );
    }

    /**
     * Lists input and output points together through one paged query built from the request
     * parameters. Each point is linked to its own point resource.
     */
    @GET
    @Path("/{collection-id}/points")
    @Produces({ MediaType.APPLICATION_JSON })
    public QueryResult<PointDto> getInputsAndOutputs( @PathParam("collection-id") String collectionId, @Context UriInfo uriInfo )
    {
        Query queryObject = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
        QueryResult<PointDto> points = collectionService.getInputAndOutputPoints( StringUtils.sanitizeHtmlInput( collectionId ), queryObject );

        for ( PointDto point : points.getResults() )
        {
            LinkDto selfLink = pointRestLinkBuilder.getLink( uriInfo, point.getId() );
            point.addLink( selfLink );
        }

        return points;
    }

    /**
     * Checks first that the collection exists, so an unknown id raises EntityNotFoundException
     * before any query is built or run.
     */
    @GET
    @Path("/{collection-id}/input-points")
    @Produces({ MediaType.APPLICATION_JSON })
    public QueryResult<PointDto> getInputPoints( @PathParam("collection-id") String collectionId, @Context UriInfo uriInfo )
    {
        if ( !collectionService.collectionExists( StringUtils.sanitizeHtmlInput( collectionId ) ) )
        {
            throw new EntityNotFoundException( "A collection with the ID '" + collectionId + "' was not found." );
        }

        Query inputPointQuery = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
        QueryResult<PointDto> inputPoints = collectionService.getInputPoints( StringUtils.sanitizeHtmlInput( collectionId ), inputPointQuery );

        // Each input point is linked through the point resource's URL.
        for ( PointDto inputPointDto : inputPoints.getResults() )
        {
            LinkDto selfLink = pointRestLinkBuilder.getLink( uriInfo, inputPointDto.getId() );
            inputPointDto.addLink( selfLink );
        }

        return inputPoints;
    }

    /**
     * Removes the associations of the input points matched by the query parameters, built with the
     * no-paging variant, and returns the service's batch result.
     */
    @DELETE
    @AuditLog
    @Path("/{collection-id}/input-points")
    @Produces({ MediaType.APPLICATION_JSON })
    public BatchResultDto removeInputPointAssociations( @PathParam("collection-id") String collectionId, @Context UriInfo uriInfo )
    {
        Query inputPointQuery = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
        return collectionService.removeInputPointAssociations( StringUtils.sanitizeHtmlInput( collectionId ), inputPointQuery );
    }

    /**
     * Removes the association of a single input point from the collection, addressed by both ids
     * in the path.
     */
    @DELETE
    @AuditLog
    @Path("/{collection-id}/input-points/{input-point-id}")
    public void removeInputPointAssociation( @PathParam("collection-id") String collectionId, @PathParam("input-point-id") String inputPointId )
    {
        collectionService.removeInputPointAssociation( StringUtils.sanitizeHtmlInput( collectionId ), inputPointId );
    }
}
