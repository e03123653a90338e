/*
 * Builds NiagaraResponseDto objects fluently. A static factory creates a DTO carrying an HTTP
 * status code, instance methods set its payload, and build returns that same DTO. Object payloads
 * are converted to XML by the shared JaxbXml singleton, while String payloads are stored
 * unchanged. Each builder wraps one DTO, and a later payload call overwrites an earlier one.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;

import java.net.HttpURLConnection;

import javax.xml.bind.JAXBException;

public class NiagaraResponseBuilder {
    
    private final JaxbXml jaxbXml = JaxbXml.getInstance();
    
    private NiagaraResponseDto niagaraResponse;
    
    private NiagaraResponseBuilder(NiagaraResponseDto niagaraResponseDto) {
        this.niagaraResponse = niagaraResponseDto;
    }

    /**
     * Returns the wrapped DTO itself, so builder calls made after build still change it.
     */
    public NiagaraResponseDto build() {
        return niagaraResponse;
    }
    
    /**
     * Following marshalData, a null payload becomes an empty string and a String payload is stored
     * as is.
     */
    public NiagaraResponseBuilder entity(Object payload, Class<?>...additionalClassesToMarshal) throws JAXBException {
        String payloadString = jaxbXml.marshalData(payload, additionalClassesToMarshal);
        niagaraResponse.setPayload(payloadString);
        
        return this;
    }
    
    public NiagaraResponseBuilder entity(String payload) {
        niagaraResponse.setPayload(payload);
        
        return this;
    }
    
    public NiagaraResponseBuilder localizedPayload(String localizedPayload) {
		niagaraResponse.setLocalizedPayload(localizedPayload);
		
		return this;
	}
    
    public static NiagaraResponseBuilder status(int status) {
        NiagaraResponseDto response = new NiagaraResponseDto();
        response.setStatus(status);
        
        return new NiagaraResponseBuilder(response);
    }
    
    public static NiagaraResponseBuilder ok() {
        // Without a payload the status is 204 No Content; ok(payload) uses 200 instead.
        return status(HttpURLConnection.HTTP_NO_CONTENT);
    }
    
    public static NiagaraResponseBuilder ok(Object payload) throws JAXBException {
        return status(HttpURLConnection.HTTP_OK).entity(payload);
    }
    
    public static NiagaraResponseBuilder serverError() {
        return status(HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
    
    /**
     * The message is stored raw, not marshalled as XML.
     */
    public static NiagaraResponseBuilder serverError(String message) {
        NiagaraResponseBuilder builder = NiagaraResponseBuilder.serverError();
        builder.niagaraResponse.setPayload(message);
        
        return builder;
    }
    
    public static NiagaraResponseBuilder created() {
    	return status(HttpURLConnection.HTTP_CREATED);
    }
    
    /**
     * Status 201 with the payload marshalled to XML.
     */
    public static NiagaraResponseBuilder created(Object payload) throws JAXBException {
        return created().entity(payload);
    }
}
