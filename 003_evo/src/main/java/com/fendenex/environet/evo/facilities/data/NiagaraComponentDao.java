/*
 * Repository for Niagara components, reached through NiagaraClient under /components. It covers
 * create, update, bulk patch and delete, triggers the ping and force-poll actions on networked
 * components, runs a formula test, and asks for polling to be optimized. DTO bodies are marshaled
 * by NiagaraRequestBuilder, and JAXBException is wrapped in DataSourceException. Most methods
 * return nothing; only the formula test and polling optimization pass back the decoded response.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import java.util.HashMap;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraComponentDao {

    private final NiagaraClient niagaraClient;

    public void createComponent(NiagaraComponentDto niagaraComponentDto){
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/components").entity(niagaraComponentDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }

        // The response is decoded as a NiagaraComponentDto but thrown away, so callers get no
        // created component back.
        niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }

    public void updateComponent(NiagaraComponentDto niagaraComponentDto){
        NiagaraRequestDto niagaraRequestDto;

        try {
            // The target path comes from the DTO's own getId, so the DTO must carry the id of the
            // component it replaces.
            niagaraRequestDto = NiagaraRequestBuilder.put("/components/" + niagaraComponentDto.getId()).entity(niagaraComponentDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void patchComponents(NiagaraComponentDtos niagaraComponentDtos){
        NiagaraRequestDto niagaraRequestDto;

        try {
            // All components in the wrapper go to the station in one PATCH request.
            niagaraRequestDto = NiagaraRequestBuilder.patch("/components").entity(niagaraComponentDtos).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling components", e);
        }

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void deleteComponent(String id){
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/components/" + id).build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void pingNetworkedComponent(String id){
        // The ping is a GET with no body and no decoded response; only a failed request is visible
        // to the caller.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/ping").build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void forcePollNetworkedComponent(String id){
        // Force-poll works like ping: a GET on an action path whose response is ignored.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/force-poll").build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public FormulaTestResultDto testComponentFormula(String id, String pointId, String testFormula, String formulaType,
                                                     int precision){
        // Parameters go as strings, so a precision of 3 is sent as "3", along with the point id,
        // formula text and formula type.
        HashMap<String, String> params = new HashMap<>();

        params.put("pointId", pointId);
        params.put("testFormula", testFormula);
        params.put("formulaType", formulaType);
        params.put("precision", String.valueOf(precision));

        // The parameters are attached through withParams, not a Query, because the formula test is
        // not a filtered list.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/components/" + id + "/formula-test")
                .withParams(params).build();

        return niagaraClient.sendRequest(niagaraRequestDto, FormulaTestResultDto.class);
    }

    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto){
        NiagaraRequestDto niagaraRequestDto;

        try {
            // The component in the body is sent to the optimize-polling action for component id,
            // and the station's reply is decoded into a new DTO.
            niagaraRequestDto = NiagaraRequestBuilder.post("/components/" + id + "/optimize-polling").entity(niagaraComponentDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling NiagaraComponent", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }

}
