/*
 * Exposes circuits as a REST resource over CircuitService. The same collection path serves JSON or
 * CSV depending on the negotiated media type. Reads and writes of a single circuit attach a self
 * link that resolves to getCircuit. Batch operations turn the request's query parameters into a
 * Query and return the service's BatchResultDto. When the service returns null for one circuit,
 * the method raises EntityNotFoundException. Path ids in getCircuit and deleteCircuit, and CSV
 * bodies on import, go through StringUtils.sanitizeHtmlInput before the service sees them.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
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

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST/JAX-RS Resource for managing circuits.
 *
 */
@AllArgsConstructor
@Controller
@Path("/{v: v\\d+}/circuits")
public class CircuitResource
{
    private final CircuitService circuitService;
    
    /**
     * Public so other code can refer to the method that self links target. It must stay equal to
     * the name of the method below that serves one circuit.
     */
    public static final String SELF_LINK_METHOD = "getCircuit";

    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder( getClass(), SELF_LINK_METHOD );

    /**
     * Shares the collection path with getCircuits. JAX-RS picks this method when the client
     * accepts text/csv, so the same filter parameters drive both the download and the JSON
     * listing. The download name is a localized message plus .csv.
     */
    @GET
    @AuditLog
    @Produces({ "text/csv" })
    public Response getCircuitsAsCsv( @Context UriInfo uriInfo ) throws IOException
    {
        Query queryObject = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );

        String entity = circuitService.exportToCsv( queryObject );
        String fileName = LocaleService.formatMessage( MessageKeys.CSV_FILENAME_CIRCUITS ) + ".csv";

        return Response.ok( entity ).header( "Content-Disposition", "attachment; filename=" + fileName ).build();
    }

    /**
     * Every circuit in the result gets a self link. The loop changes the DTOs inside the
     * QueryResult before it is serialized.
     */
    @GET
    @Produces({ "application/json" })
    public QueryResult<CircuitDto> getCircuits( @Context UriInfo uriInfo )
    {
        Query queryObject = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
        QueryResult<CircuitDto> circuits = circuitService.getCircuits( queryObject );

        for ( CircuitDto circuit : circuits.getResults() )
        {
            LinkDto selfLink = restLinkBuilder.getLink( uriInfo, circuit.getId() );
            circuit.addLink( selfLink );
        }

        return circuits;
    }

    /**
     * A null from the service means there is no such circuit, and it is turned into
     * EntityNotFoundException instead of an empty body.
     */
    @GET
    @Path("/{circuit-id}")
    @Produces({ "application/json" })
    public CircuitDto getCircuit( @PathParam("circuit-id") String circuitId,  @Context UriInfo uriInfo )
    {
        CircuitDto circuitDto = circuitService.getCircuit( StringUtils.sanitizeHtmlInput( circuitId ) );
        if( circuitDto != null)
        {
            LinkDto selfLink = restLinkBuilder.getLink( uriInfo, circuitDto.getId() );
            circuitDto.addLink( selfLink );

            return circuitDto;
        }
        
        throw new EntityNotFoundException( "A circuit with the id '" + circuitId + "' was not found." );
    }

    /**
     * Replaces one circuit. The body must be present and carry the same id as the URL: PUT
     * /v1/circuits/7 with id 7 in the body passes, while id 8 is rejected with
     * GENERAL_ENTITY_URL_ID_MISMATCH. The audit text takes circuitId from the method parameter.
     */
    @PUT
    @AuditLog( logText = "Circuit with id %s was updated", loggedProperties = { "circuitId" } )
    @Path("/{circuit-id}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public CircuitDto updateCircuit( @PathParam("circuit-id") String circuitId, @Valid CircuitDto d,  @Context UriInfo uriInfo  )
    {
        if( d == null ) 
        {
            throw new InvalidParameterException( MessageKeys.CIRCUIT_NULL_DEFINITION );
        }

        // circuitId comes from the path, so equals is called on a non-null value. A body without
        // an id simply fails this check.
        if( !circuitId.equals(d.getId()) )
        {
            throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );
        }

        // The id check has already passed, so a null here means the service found nothing to
        // update.
        CircuitDto circuitDto = circuitService.updateCircuit(d);
        if( circuitDto != null) {

            LinkDto selfLink = restLinkBuilder.getLink( uriInfo, circuitDto.getId() );
            circuitDto.addLink( selfLink );

            return circuitDto;
        }
        
        throw new EntityNotFoundException( "A circuit with the id '" + circuitId + "' was not found." );
    }

    /**
     * With no id in the path, a PUT on the collection applies one DTO to the circuits matched by
     * the query parameters and returns the service's BatchResultDto.
     */
    @PUT
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public BatchResultDto updateCircuits( @Valid CircuitDto c, @Context UriInfo uriInfo )
    {

        if( c == null ) 
        {
            throw new InvalidParameterException( MessageKeys.CIRCUIT_NULL_DEFINITION );
        }

        // Uses the no-paging variant of the builder, as deleteCircuits does, unlike the listing
        // endpoints.
        Query queryObject = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );

        return circuitService.updateCircuits(c, queryObject);
    }

    /**
     * The audit text reads the new circuit's name and its device's name from the request body
     * through the property paths c.name and c.device.name.
     */
    @POST
    @AuditLog( logText = "A new circuit named %s was created for device with name %s", loggedProperties = { "c.name", "c.device.name" } )
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createCircuit( @Valid CircuitDto c, @Context UriInfo uriInfo )
    {

        if( c == null )
        {
            throw new InvalidParameterException( MessageKeys.CIRCUIT_NULL_DEFINITION );
        }

        CircuitDto circuitDto = circuitService.createCircuit(c);

        LinkDto selfLink = restLinkBuilder.getLink( uriInfo, circuitDto.getId() );
        circuitDto.addLink( selfLink );

        // Answers 201 Created, with the self link as the Location header and the created circuit
        // as the body.
        return Response.created( URI.create( selfLink.getHref() ) )
                .entity( circuitDto )
                .build();
    }

    /**
     * JAX-RS picks this method over createCircuit when the request Content-Type is text/csv.
     * updateExisting is true when the query parameter is absent, and ?updateExisting=false passes
     * false. The whole body is sanitized before the service parses it.
     */
    @POST
    @AuditLog
    @Consumes({ "text/csv" })
    @Produces({ MediaType.APPLICATION_JSON })
    public BatchResultDto createCircuitsFromCsv( String csv, @QueryParam(value = "updateExisting") @DefaultValue( "true" ) boolean updateExisting ) throws IOException
    {
        // An absent body is rejected before it is sanitized.
        if( csv == null )
        {
            throw new InvalidParameterException( MessageKeys.CIRCUIT_NULL_CSV );
        }

        return circuitService.importFromCsv( StringUtils.sanitizeHtmlInput( csv ), updateExisting );
    }


    /**
     * The id is sanitized before it reaches the service, and the audit entry records it.
     */
    @DELETE
    @AuditLog( logText = "Circuit with id %s was deleted", loggedProperties = { "circuitId" } )
    @Path("/{circuit-id}")
    public void deleteCircuit( @PathParam("circuit-id") String circuitId )
    {
        circuitService.deleteCircuit( StringUtils.sanitizeHtmlInput ( circuitId ) );
    }

    /**
     * A DELETE on the collection path removes the circuits matched by the query parameters, built
     * with the no-paging variant, and returns the service's batch result.
     */
    @DELETE
    @Produces({ "application/json" })
    public BatchResultDto deleteCircuits( @Context UriInfo uriInfo )
    {
        Query queryObject = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );

        return circuitService.deleteCircuits( queryObject );
    }
}
