/*
 * Exposes REST endpoints under /station that pass station configuration, station files, station
 * actions, outgoing email and alarm-class queries to two service objects. Each resource instance
 * creates its own StationService and AlarmClassService, and every handler delegates to one of
 * them. Of the handlers here, only the file lookup and the email send check anything themselves.
 * The file lookup turns a null result into a not-found error, and the email send rejects a missing
 * body or recipient list before delegating.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmClassService;
import com.fendenex.environet.niagara.facilities.svc.StationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Station resource contains data about current station
 */
@Path("/station")
public class StationResource implements BaseResource {
    /**
     * Backs every handler in this resource except the alarm-class query.
     */
    private StationService stationSvc = new StationService();
    /**
     * Used only by the alarm-class query.
     */
    private AlarmClassService alarmClassSvc = new AlarmClassService();

    @GET
    public StationDto getStation() {
        return stationSvc.getStationConfiguration();
    }

    @GET
    @Path("/file")
    @Produces({"application/xml"})
    public StationFileDto getStationFile(@QueryParam("stationDirectory") String stationDirectory,
                                         @QueryParam("fileName") String fileName) {
        // An absent query parameter arrives as null and is passed to the service unchanged.
        StationFileDto stationFileDto = stationSvc.getStationFile(stationDirectory, fileName);

        if (stationFileDto == null) {
            // String concatenation prints an absent parameter as "null", so a request with no
            // fileName reads "Could not find station file: null in ... directory".
            throw new EntityNotFoundException("Could not find station file: " + fileName + " in " + stationDirectory + " directory");
        }

        return stationFileDto;
    }

    /**
     * Takes JSON, whereas the action and email endpoints take XML.
     */
    @PUT
    @Consumes({"application/json"})
    public void updateStation(StationDto stationDto) {
        stationSvc.updateStation(stationDto);
    }

    @POST
    @Path("/perform-action")
    @Consumes({"application/xml"})
    public void performStationAction(StationDto stationDto) throws Exception {
        stationSvc.performStationAction(stationDto);
    }

    /**
     * Sends an email using the provided data.
     *
     * @param emailDetails details necessary for email message creation.
     * @throws Exception thrown when email cannot be sent.
     */
    @POST
    @Path("/email")
    @Consumes({"application/xml"})
    public void sendEmail(NiagaraSendEmailDto emailDetails) throws Exception {
        if (emailDetails == null) {
            throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
        } else if (emailDetails.getToAddresses() == null || emailDetails.getToAddresses().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_TO_ADDRESS);
        }

        stationSvc.sendEmail(emailDetails);
    }

    /**
     * Returns the alarm classes matching the query parameters of the request.
     *
     * @param request the request object which contains possible query parameters.
     * @param context the current operation context.
     * @return a query result with all found alarm classes.
     */
    @GET
    @Path("/alarm-classes")
    @Produces({"application/xml"})
    public QueryResult<AlarmClassDto> getAlarmClasses(@javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context) {
        // The query filter comes from the request's query parameters, and the caller's context is
        // passed through to the service.
        Query query = QueryBuilder.buildFromRequestParameters(request.getQueryParameters());
        return alarmClassSvc.getAlarmClasses(query, context);
    }
}
