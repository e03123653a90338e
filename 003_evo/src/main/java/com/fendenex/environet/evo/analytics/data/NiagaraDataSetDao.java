/*
 * Fetches analytics data from the Niagara server: data sets of one category, and point data for a
 * batch of point queries. Each method builds a GET request with NiagaraRequestBuilder, sends it
 * through the shared NiagaraClient and unwraps the result list. getDataSets also has the client
 * add the server's link to each data set's external links.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultListDto;
import com.fendenex.environet.evo.query.svc.PointDataQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Niagara implementation of the data set DAO.
 */
@Repository
@AllArgsConstructor
public class NiagaraDataSetDao {

    /**
     * NiagaraClient instance.
     */
    private final NiagaraClient niagaraClient;

    /**
     * Gets the data sets of the query's category from the Niagara server.
     */
    public List<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        // get all data sets
        List<DataSetDto> dataSetDtoList = new ArrayList<>();
        // The category becomes part of the path, so category X gives /data-sets/X; the rest of the
        // query goes in through withQuery.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/data-sets/" + dataSetQuery.getCategory())
                .withQuery(dataSetQuery)
                .build();
        // DataSetDto is passed as the element type because the raw QueryResult class alone does
        // not say what its results hold.
        QueryResult<DataSetDto> serverDataSets =
                niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, DataSetDto.class);

        // iterate through data sets and convert server response to list
        if (serverDataSets != null && serverDataSets.getResults() != null) {
            // A null response or a null results list leaves the returned list empty, and null
            // entries are skipped.
            for (DataSetDto dataSetDto : serverDataSets.getResults()) {
                if (dataSetDto != null) {
                    // add server link element
                    niagaraClient.addNiagaraServerToExternalLinks(dataSetDto.getLinks());
                    dataSetDtoList.add(dataSetDto);
                }
            }
        }

        // Only the results are returned; the server's total count is not kept.
        return dataSetDtoList;
    }

    /**
     * Gets point data for the given queries from the Niagara server.
     */
    public List<PointDataQueryResultDto> getPointData(List<PointDataQueryDto> pointDataQueryDtos) {
        // All point queries are packed into one parameter map, so the whole list goes out in a
        // single request.
        Map<String, String> queryParams = PointDataQueryBuilder.toRequestParameters(pointDataQueryDtos);
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/point-data")
                .withParams(queryParams)
                .build();
        PointDataQueryResultListDto serverQueryResult =
                niagaraClient.sendRequest(niagaraRequestDto, PointDataQueryResultListDto.class);
        // The server's list is returned as is, without the null filtering or link additions done
        // in getDataSets.
        return serverQueryResult.getResults();
    }

}
