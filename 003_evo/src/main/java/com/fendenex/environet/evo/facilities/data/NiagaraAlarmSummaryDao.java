/*
 * Read-only repository for alarm summaries on a Niagara station. Both methods send GET requests
 * under /alarm-summaries through NiagaraClient and pass the links of each returned summary to
 * addNiagaraServerToExternalLinks.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraAlarmSummaryDao {

    private final NiagaraClient niagaraClient;

    public AlarmSummaryDto getAlarmSummary(String catId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarm-summaries/" + catId).build();

        AlarmSummaryDto alarmSummaryDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmSummaryDto.class);

        if(alarmSummaryDto != null) {
            // A null response skips the link step and is returned as null.
            niagaraClient.addNiagaraServerToExternalLinks(alarmSummaryDto.getLinks());
        }

        return alarmSummaryDto;
    }

    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarm-summaries").withQuery(query).build();

        QueryResult<AlarmSummaryDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto,
                QueryResult.class, AlarmSummaryDto.class);

        if (queryResult != null) {
           // Links are adjusted for each summary on the result page.
           for(AlarmSummaryDto alarmSummaryDto : queryResult.getResults())
                niagaraClient.addNiagaraServerToExternalLinks(alarmSummaryDto.getLinks());
        } else {
            // A missing response becomes an empty QueryResult built from the query, so the list
            // call never returns null.
            queryResult = Query.executeQuery(query, Collections.emptyList());
        }

        return queryResult;
    }

}
