/*
 * Exposes station certificates at /certificates: listing them, fetching one by id as a
 * StationFileDto, and importing one from the raw request body. Each handler passes its input
 * straight to CertificateService without checking it here.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.niagara.facilities.svc.CertificateService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path( "/certificates" )
public class CertificateResource implements BaseResource {

    private CertificateService certSvc;

    /**
     * Constructor
     */
    public CertificateResource() {
        this.certSvc = new CertificateService();
    }
    
    /**
     * 
     * @return CertificatesDto
     */
    @GET
    public CertificatesDto getCertificates() {
        return this.certSvc.getCertificates();
    }

    @GET 
    @Path("/{certificate-id}")
    public StationFileDto getCertificate(@PathParam( "certificate-id" ) String certificateId ) {
        // The path template has no regex, so the id is a single path segment.
        return this.certSvc.getCertificate(certificateId);
    }

    @POST
    public CertificateDto importCertificate(String certificateXml ) {
        // The whole request body arrives as one string and is handed to the service unparsed; a
        // null or empty body is not screened here.
        return this.certSvc.importCertificate(certificateXml);
    }
}
