/*
 * Sends history requests to the station through the injected NiagaraClient. Each method builds one
 * NiagaraRequestDto with NiagaraRequestBuilder and hands it over together with the type the reply
 * is read into. Single histories are addressed by appending the category id to the path, while
 * batch operations carry a Query instead. The write methods marshal the DTO while building the
 * request, and a JAXBException there is rethrown as a DataSourceException with the cause kept.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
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
 * History access through the Niagara /histories endpoint, by history category id.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraHistoryDao {

    private final NiagaraClient niagaraClient;

    public HistoryDto getHistory(String catId) {
        // The category id is appended to the path as given.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/histories/" + catId).build();

        return niagaraClient.sendRequest(niagaraRequestDto, HistoryDto.class);
    }

    public QueryResult<HistoryDto> getHistories(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/histories").withQuery(query).build();

        // The extra HistoryDto class tells the client the element type of the generic QueryResult,
        // which the raw QueryResult.class cannot carry.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, HistoryDto.class);
    }

    public HistoryDto updateHistory(String catId, HistoryDto historyDto) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            // entity() marshals the DTO, and that is where the checked JAXBException comes from.
            niagaraRequestDto = NiagaraRequestBuilder.put("/histories/" + catId).entity(historyDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling History", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, HistoryDto.class);
    }

    public BatchResultDto updateHistories(HistoryDto historyDto, Query query) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            // One DTO is sent along with the query to the collection path. The reply is read as a
            // BatchResultDto rather than as a history.
            niagaraRequestDto = NiagaraRequestBuilder.put("/histories").withQuery(query).entity(historyDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling History", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public BatchResultDto deleteHistories(Query query) {
        // A DELETE on the collection path covers every history the query selects, in one request.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/histories").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
