/*
 * Pushes point changes to the station: create, update, reset of the estimated value, and delete.
 * Each is one request built with NiagaraRequestBuilder and sent through NiagaraClient with a null
 * reply type. Create and update marshal the PointDto into the request body, while the other two
 * carry only the point id in the path.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Point operations through the station's /points resource; the station answers with no body.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraPointDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public void createPoint(PointDto pointDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The POST goes to the collection path, so the DTO alone describes the new point.
            niagaraRequestDto = NiagaraRequestBuilder.post("/points").entity(pointDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling point", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void updatePoint(PointDto pointDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The path takes its id from the DTO itself. If the id is null, string concatenation
            // puts the text null into the path.
            niagaraRequestDto = NiagaraRequestBuilder.put("/points/" + pointDto.getId()).entity(pointDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling point", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void resetEstimatedValue(String pointId) {
        // A PUT with no body, where the action is named in the path before the point id.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.put("/points/resetEstimatedValue/" + pointId).build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void deletePoint(String pointId) {
        // The point id is appended to the path as given, and no reply is read.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/points/" + pointId).build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
