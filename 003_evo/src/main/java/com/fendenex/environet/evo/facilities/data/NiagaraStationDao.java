/*
 * Works with the station's own /station resource through NiagaraClient: reading and updating its
 * settings, fetching one of its files, running actions, sending e-mail and listing alarm classes.
 * Each method builds one request with NiagaraRequestBuilder. DTO bodies are marshaled while
 * building, and a JAXBException there becomes a DataSourceException. performAction and killStation
 * share one private builder, so both post the StationDto to /station/perform-action and differ
 * only in how a failed send is treated.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * The station itself (the station's /station resource): its settings, actions, files, e-mail and
 * alarm classes.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraStationDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public StationDto getStation() {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/station").build();
        return niagaraClient.sendRequest(niagaraRequestDto, StationDto.class);
    }

    public StationFileDto getStationFile(String stationDirectory, String fileName) {
        // The directory and file name go as request parameters, not in the path.
        Map<String, String> params = new HashMap<>();
        params.put("stationDirectory", stationDirectory);
        params.put("fileName", fileName);
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/station/file").withParams(params).build();
        // The file's content comes back as a StationFileDto.
        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }

    public void updateStation(StationDto stationDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/station").entity(stationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Station", e);
        }
        // The update returns nothing because the reply type is null.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Asks the station to carry out the action of the DTO (e.g. SAVE).
     */
    public void performAction(StationDto stationDto) {
        // Building and sending are not separated here, so a marshaling failure and a send failure
        // both reach the caller.
        niagaraClient.sendRequest(performActionRequest(stationDto), null);
    }

    /**
     * Asks the station to stop its process (action KILL); the station may end before it answers,
     * so a lost answer is no failure.
     */
    public void killStation(StationDto stationDto) {
        // The request is built outside the try, so a marshaling failure still throws. Only a
        // DataSourceException from the send is swallowed.
        NiagaraRequestDto niagaraRequestDto = performActionRequest(stationDto);
        try {
            niagaraClient.sendRequest(niagaraRequestDto, null);
        } catch (DataSourceException e) {
            // the station went down while answering
        }
    }

    /**
     * The e-mail details are marshaled into the POST body, and no reply is read.
     */
    public void sendEmail(NiagaraSendEmailDto emailDetails) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/station/email").entity(emailDetails).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling e-mail", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * The raw QueryResult.class passed to the client is returned as QueryResult<AlarmClassDto>,
     * and the annotation silences that unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/station/alarm-classes")
                .withQuery(query)
                .build();
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmClassDto.class);
    }

    /**
     * Shared by performAction and killStation. Which action runs is carried in the DTO, not in the
     * path.
     */
    private NiagaraRequestDto performActionRequest(StationDto stationDto) {
        try {
            return NiagaraRequestBuilder.post("/station/perform-action").entity(stationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Station", e);
        }
    }
}
