/*
 * Reads and updates the Niagara station administration settings and the trap sender settings
 * through NiagaraClient, at /niagara-admin and its /trap-sender sub-path. Each getter sends a GET,
 * and each update sends a PUT of the whole DTO and returns the server's response. A marshaling
 * error while building a PUT becomes a DataSourceException, and then nothing is sent.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class NiagaraConfigurationDao {
    private final NiagaraClient niagaraClient;

    public NiagaraConfigurationDto getNiagaraConfiguration() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/niagara-admin").build();
        return niagaraClient.sendRequest(niagaraRequest, NiagaraConfigurationDto.class);
    }

    public TrapSenderDto getTrapSender() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/niagara-admin/trap-sender").build();
        return niagaraClient.sendRequest(niagaraRequest, TrapSenderDto.class);
    }

    /**
     * Replaces the /niagara-admin resource with the given DTO; use the returned DTO, not the
     * argument, to see what the server kept.
     */
    public NiagaraConfigurationDto updateConfiguration(NiagaraConfigurationDto niagaraConfigurationDto) {

        NiagaraRequestDto niagaraRequest;
        try {
            niagaraRequest = NiagaraRequestBuilder.put("/niagara-admin").entity(niagaraConfigurationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Station", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, NiagaraConfigurationDto.class);

    }

    /**
     * Same PUT-and-return pattern, but only for the trap sender at its own sub-path.
     */
    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender) {
        NiagaraRequestDto niagaraRequest;
        try {
            niagaraRequest = NiagaraRequestBuilder.put("/niagara-admin/trap-sender").entity(trapSender).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling trap sender", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, TrapSenderDto.class);
    }
}
