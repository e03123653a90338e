/*
 * Serves the certificate endpoints under a versioned path such as /v1/certificates. Listing and
 * deletion go straight to CertificateService, and import goes through that service and then gets a
 * self link. Export instead reads the stored file from a fixed station directory through
 * StationService. The self link added on import points at the export endpoint, so the Location
 * header of a POST is the URL that downloads the same certificate. Export checks the requested id
 * as a file name before any file is read.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.CertificateService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Controller;

/**
 * REST/JAX-RS Resource for managing security certificates.
 *
 */
@AllArgsConstructor
@Controller
@Path("/{v: v\\d+}/certificates")
public class CertificateResource
{
    private final CertificateService certificateService;

    private final StationService stationService;

    /**
     * Links are built against exportCertificate, so a certificate's self link is its download URL,
     * with the certificate id filling the path parameter.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder( getClass(), "exportCertificate" );

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public CertificatesDto getCertificates( @Context UriInfo requestInfo )
    {
        return certificateService.getCertificates();
    }

    /**
     * The id becomes a file name by adding the .certificate suffix. The file arrives Base64
     * encoded, is decoded back to text for the body, and is sent as an attachment under that name.
     * A rejected name, a missing file and a file with no content all raise the same
     * InvalidParameterException, with the directory and file name as message arguments.
     */
    @GET
    @Path("/{certificate-id}")
    @Produces("application/xml")
    public Response exportCertificate( @PathParam("certificate-id") String certificateId, @Context UriInfo requestInfo )
    {
        String stationDir = "security/certificates";
        String fileName = certificateId + ".certificate";
        if ( !isInsideDirectory( stationDir, fileName ) )
        {
            throw new InvalidParameterException( MessageKeys.CERTIFICATE_NULL_STATION_FILE, new Object[] { stationDir, fileName } );
        }
        StationFileDto stationFileDto = stationService.getStationFile( stationDir , fileName );

        if ( stationFileDto != null && stationFileDto.getBytesAsBase64() != null )
        {
            String entity = new String( Base64.decodeBase64( stationFileDto.getBytesAsBase64() ) );
            return Response.ok( entity ).header( "Content-Disposition", "attachment; filename=" + fileName ).build();
        }
        else
        {
            throw new InvalidParameterException( MessageKeys.CERTIFICATE_NULL_STATION_FILE, new Object[] { stationDir, fileName } );
        }
    }
    
    /**
     * Resolves the name against the directory and normalizes both, so dot segments collapse before
     * the prefix test. For example abc.certificate becomes security/certificates/abc.certificate
     * and passes, and ../../x.certificate normalizes to x.certificate and fails. An absolute name
     * replaces the base when resolved, so it fails too.
     */
    private static boolean isInsideDirectory( String directory, String fileName )
    {
        try
        {
            java.nio.file.Path base = Paths.get( directory ).normalize();
            java.nio.file.Path target = base.resolve( fileName ).normalize();
            // Path.startsWith compares whole name elements, not characters, so a sibling such as
            // security/certificatesX is not inside, and the directory itself is excluded.
            return target.startsWith( base ) && !target.equals( base );
        }
        catch ( InvalidPathException e )
        {
            // A name the file system cannot parse counts as outside the directory instead of
            // surfacing as an exception.
            return false;
        }
    }

    @POST
    @AuditLog
    @Consumes({ "application/xml" })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response importCertificate( String certificateXml, @Context UriInfo uriInfo ) throws IOException
    {
        CertificateDto cert = certificateService.importCertificate( certificateXml );

        // The link is filled with the id the service returns on the imported certificate.
        LinkDto selfLinkDto = restLinkBuilder.getLink( uriInfo, cert.getCertificateId() );

        cert.addLink( selfLinkDto );

        return Response.created( URI.create( selfLinkDto.getHref() ) ).entity( cert ).build();
    }
    
    @DELETE
    @AuditLog
    @Path("/{certificate-id}")
    public void deleteCertificateFile( @PathParam("certificate-id") String certificateId ) throws IOException
    {
      certificateService.deleteCertificate( certificateId );        
    }    
}
