/*
 * Reads and deletes history summaries on the station, each call building one request with
 * NiagaraRequestBuilder and sending it through NiagaraClient. Single summaries are addressed by id
 * in the path, while the list read and the batch delete take a Query. Only the list read handles a
 * null reply. It replaces the null by running the query over an empty list, so callers always get
 * a result object from it.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * History summary access through the Niagara /history-summaries endpoint.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraHistorySummaryDao {

    private final NiagaraClient niagaraClient;

    public HistorySummaryDto getHistorySummary(String historySummaryCatId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/history-summaries/" + historySummaryCatId).build();

        return niagaraClient.sendRequest(niagaraRequestDto, HistorySummaryDto.class);
    }

    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/history-summaries").withQuery(query).build();
        // The second class gives the element type for the generic QueryResult.
        QueryResult<HistorySummaryDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, HistorySummaryDto.class);

        // The service reads the results list, so an empty response becomes an empty result.
        if (queryResult == null) {
            // The empty result is built with the caller's own Query over an empty list, instead of
            // returning null.
            queryResult = Query.executeQuery(query, Collections.emptyList());
        }

        return queryResult;
    }

    public void deleteHistorySummary(String historySummaryCatId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/history-summaries/" + historySummaryCatId).build();

        // The reply type is null and the call's result is not used, so a delete by id returns
        // nothing to the caller.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public BatchResultDto deleteHistorySummaries(Query query) {
        // A batch delete returns the station's BatchResultDto, unlike the single delete.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/history-summaries").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
