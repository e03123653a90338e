/*
 * Exposes station licenses at /licenses: listing them, fetching one by id as a StationFileDto, and
 * importing one from the raw request body. Each handler passes its input straight to
 * LicenseService without checking it here.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.niagara.facilities.svc.LicenseService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path( "/licenses" )
public class LicenseResource implements BaseResource {

    private LicenseService licenseSvc;

    /**
     * Constructor
     */
    public LicenseResource() {
        this.licenseSvc = new LicenseService();
    }
    
    /**
     * 
     * @return LicensesDto
     */
    @GET
    public LicensesDto getLicenses() {
        return this.licenseSvc.getLicenses();
    }

    @GET 
    @Path("/{license-id}")
    public StationFileDto getLicense(@PathParam( "license-id" ) String licenseId ) {
        // The path template has no regex, so the license id is a single path segment.
        return this.licenseSvc.getLicense(licenseId);
    }

    @POST
    public LicenseDto importLicense(String licenseXml ) {
        // The whole request body arrives as one string and is handed to the service unparsed;
        // nothing is validated at this layer.
        return this.licenseSvc.importLicense(licenseXml);
    }
}
