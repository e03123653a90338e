/*
 * Lists MIB files on the station by Query and imports new ones, each call building one request
 * with NiagaraRequestBuilder and sending it through NiagaraClient.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * MIB file listing and import through the Niagara /mib-files endpoint.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraMibFileDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public QueryResult<StationFileDto> getMibFiles(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/mib-files").withQuery(query).build();

        // StationFileDto.class gives the element type of the generic QueryResult.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, StationFileDto.class);
    }

    /**
     * The import marshals the StationFileDto while building the POST. A JAXBException becomes a
     * DataSourceException, and the reply is read back as a StationFileDto.
     */
    public StationFileDto importMib(StationFileDto stationFileDto) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/mib-files").entity(stationFileDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling MIB file", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }
}
