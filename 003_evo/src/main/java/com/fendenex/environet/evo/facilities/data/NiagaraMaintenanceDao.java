/*
 * Creates, reads, updates and deletes maintenance events on the station, one request per call
 * through NiagaraClient. Single events are addressed by a UUID appended to the path, while the
 * list read, the batch update and the batch delete carry a Query. The methods that send a DTO
 * marshal it while building the request, and a JAXBException there is rethrown as a
 * DataSourceException with the cause kept.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Maintenance events kept by the station's maintenance scheduler, through the Niagara
 * /maintenance-events endpoint.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraMaintenanceDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/maintenance-events").withQuery(query).build();

        // MaintenanceEventDto.class gives the element type of the generic QueryResult.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, MaintenanceEventDto.class);
    }

    public MaintenanceEventDto getMaintenanceEvent(String maintenanceEventUuid) {
        // The UUID goes into the path as given.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/maintenance-events/" + maintenanceEventUuid).build();

        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto maintenanceEventDto) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            // A POST to the collection path creates the event, and the station's reply is read
            // back as a MaintenanceEventDto.
            niagaraRequestDto = NiagaraRequestBuilder.post("/maintenance-events").entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    public MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto maintenanceEventDto, String uuid) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            // The path is built from the uuid argument, not from anything inside the DTO.
            niagaraRequestDto = NiagaraRequestBuilder.put("/maintenance-events/" + uuid).entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    /**
     * Takes the query first and the DTO second, the reverse order of updateHistories. One DTO is
     * sent with the query, and the reply is a BatchResultDto.
     */
    public BatchResultDto updateMaintenanceEvents(Query query, MaintenanceEventDto maintenanceEventDto) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/maintenance-events").withQuery(query).entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public void deleteMaintenanceEvent(String maintenanceEventUuid) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/maintenance-events/" + maintenanceEventUuid).build();

        // The reply type is null, so the single delete returns nothing, while the batch delete
        // below returns a BatchResultDto.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public BatchResultDto deleteMaintenanceEvents(Query query) {
        // A DELETE on the collection path with the query covers every event it selects.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/maintenance-events").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
