/*
 * Manages licenses over REST, delegating to LicenseService. It lists license data, exports one
 * license as an XML download, imports license XML, accepts license requests and deletes a license
 * file. Export reads the file '<id>.license' from the station's 'security/licenses' folder through
 * StationService and decodes its Base64 content. Import answers 202 with the imported license and
 * a link back to the export endpoint.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseRequestDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.LicenseService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;

import java.io.IOException;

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

@Path("/{v: v\\d+}/licenses")
@Controller
@AllArgsConstructor
public class LicenseResource {

    private final LicenseService licenseService;
    private final StationService stationService;

    /**
     * Links built here target exportLicense, so an imported license points at its own XML
     * download.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "exportLicense");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public LicensesDto getLicenseData(@Context UriInfo uriInfo) {
        return this.licenseService.getLicenses();
    }

    @GET
    @Path("/{license-id}")
    @Produces(MediaType.APPLICATION_XML)
    public Response exportLicense(@PathParam("license-id") String licenseId, @Context UriInfo uriInfo) {
        // For license ID 'abc', the file looked up is 'abc.license'. The same name is used as the
        // download filename.
        String fileName = licenseId + ".license";
        StationFileDto file = stationService.getStationFile("security/licenses", fileName);
        // A missing file, or one with no Base64 content, is reported as an invalid parameter
        // naming the folder and file, not as a 404.
        if (file == null || file.getBytesAsBase64() == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_NULL_STATION_FILE, "security/licenses", fileName);
        }

        // No charset is given, so the decoded bytes become a String using the platform default
        // charset.
        String licenseXml = new String(Base64.decodeBase64(file.getBytesAsBase64()));
        return Response.ok(licenseXml).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    @POST
    @Path("/request")
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    public Response requestLicense(LicenseRequestDto licenseRequest, @Context UriInfo uriInfo) {
        this.licenseService.requestLicense(licenseRequest);
        // The request is handed to the service and 202 Accepted is returned with no body.
        return Response.accepted().build();
    }

    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importLicense(String licenseXml, @Context UriInfo uriInfo) throws IOException {
        LicenseDto licenseDto = licenseService.importLicense(licenseXml);
        // The link is built from the imported license's own ID, not from anything in the request.
        licenseDto.addLink(restLinkBuilder.getLink(uriInfo, licenseDto.getLicenseId()));

        return Response.accepted(licenseDto).build();
    }
    
    @DELETE
    @AuditLog
    @Path("/{license-id}")
    public void deleteLicenseFile(@PathParam("license-id")final String licenseId) throws IOException {
    	// The method returns void, so JAX-RS answers 204 No Content. Handling of an unknown ID is
    	// left to the service.
    	this.licenseService.deleteLicenseFile(licenseId);
    }
    

}
