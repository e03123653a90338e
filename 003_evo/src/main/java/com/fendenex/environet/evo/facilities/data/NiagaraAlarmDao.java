/*
 * Spring repository for alarms on a Niagara station, reached through NiagaraClient under the
 * /alarms path. Single reads, list reads and single updates pass the links of each returned
 * AlarmDto to addNiagaraServerToExternalLinks before returning them. The batch update and batch
 * delete pick their target alarms with a Query and return a BatchResultDto without touching any
 * links. Marshaling failures become DataSourceException.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraAlarmDao {

    private final NiagaraClient niagaraClient;

    public AlarmDto getAlarm(String catId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarms/" + catId).build();
        AlarmDto alarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);

        if (alarmDto != null) {
            // Links are adjusted only when the station returned an alarm; a null response is
            // passed back as null.
            niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks());
        }

        return alarmDto;
    }

    public QueryResult<AlarmDto> getAlarms(Query query){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarms").withQuery(query).build();
        QueryResult<AlarmDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmDto.class);

        if (queryResult != null) {
            // Each alarm on the returned page has its links adjusted, one alarm at a time.
            queryResult.getResults().forEach(alarmDto -> niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks()));
        } else {
            // A null response is replaced by running the query over an empty list, so callers
            // always get a QueryResult and never null.
            queryResult = Query.executeQuery(query, Collections.emptyList());
        }

        return queryResult;
    }

    public AlarmDto updateAlarm(AlarmDto alarmDto, String catId){
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/alarms/" + catId).entity(alarmDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm", e);
        }

        AlarmDto updatedAlarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);

        if (updatedAlarmDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(updatedAlarmDto.getLinks());
        }

        return updatedAlarmDto;
    }

    public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto){
        NiagaraRequestDto niagaraRequestDto;

        try {
            // The query chooses which alarms change, and alarmDto carries the values applied to
            // all of them in one request.
            niagaraRequestDto = NiagaraRequestBuilder.put("/alarms").withQuery(query).entity(alarmDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public void deleteAlarm(String catId){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/alarms/" + catId).build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * The query in the URL selects every alarm to remove, and the BatchResultDto reports the
     * outcome.
     */
    public BatchResultDto deleteAlarms(Query query){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/alarms").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

}
