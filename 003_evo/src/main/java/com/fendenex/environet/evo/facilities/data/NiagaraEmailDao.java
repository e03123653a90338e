/*
 * Repository for the station's email configuration, reached through NiagaraClient under /email. It
 * reads and replaces the settings, and triggers two maintenance actions: clearing the outgoing
 * queue and resetting the sent counter.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraEmailDao {

    private final NiagaraClient niagaraClient;

    public EmailDto getEmail(){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/email").build();

        return niagaraClient.sendRequest(niagaraRequestDto, EmailDto.class);
    }

    public EmailDto updateEmail(EmailDto update){
        NiagaraRequestDto niagaraRequestDto;

        try {
            // The whole configuration is sent as the PUT body, and the station's stored version is
            // returned.
            niagaraRequestDto = NiagaraRequestBuilder.put("/email").entity(update).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling email configuration", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, EmailDto.class);
    }

    public void clearQueue(){
        // A PUT with no body triggers the queue-clear action; no response is decoded.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.put("/email/clear-queue").build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void resetNumberSent(){
        // Also a bodiless PUT action, here resetting the count of sent messages, with the response
        // ignored.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.put("/email/reset-number-sent").build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

}
