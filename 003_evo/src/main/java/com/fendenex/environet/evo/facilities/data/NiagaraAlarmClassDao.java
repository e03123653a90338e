/*
 * Spring repository that turns alarm-class operations into REST calls to a Niagara station. Each
 * method builds a NiagaraRequestDto with NiagaraRequestBuilder under the /alarm-classes path and
 * sends it through the shared NiagaraClient, returning the decoded response as it is. When
 * marshaling an AlarmClassDto body throws a JAXBException, the method wraps it in a
 * DataSourceException, so callers see only unchecked failures.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraAlarmClassDao {

    private final NiagaraClient niagaraClient;

    public QueryResult<AlarmClassDto> getAlarmClasses(Query query){
        // The Query's criteria go on the request, and the pair QueryResult.class and
        // AlarmClassDto.class tells the client both the wrapper type and its element type.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarm-classes").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmClassDto.class);
    }

    public AlarmClassDto getAlarmClass(String alarmClassId){
        // The id is joined onto the path as it is, so "abc" becomes /alarm-classes/abc.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/alarm-classes/" + alarmClassId).build();

        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId){
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.put("/alarm-classes/" + alarmClassId)
                    .entity(alarmClassDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm Class", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/alarm-classes").entity(alarmClass).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm Class", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    public void deleteAlarmClass(String alarmClassId){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/alarm-classes/" + alarmClassId).build();

        // No response type is given and nothing is returned; the call is made only for its effect
        // on the station.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
