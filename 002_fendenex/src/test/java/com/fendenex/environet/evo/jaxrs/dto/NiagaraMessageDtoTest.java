/*
 * Sends a Niagara request and a response through JaxbXml to XML and back, and requires each
 * decoded object to equal the one sent.
 */
package com.fendenex.environet.evo.jaxrs.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fendenex.environet.evo.jaxrs.JaxbXml;

class NiagaraMessageDtoTest {

	@Test
	void requestRoundTripsWithQueryParametersAndPayload() throws Exception {
		Map<String, String> queryParameters = new HashMap<>();
		// The filter value holds spaces and single quotes, which must survive the XML escaping
		// unchanged.
		queryParameters.put("filter", "name eq 'Rack A'");
		queryParameters.put("limit", "25");
		NiagaraRequestDto request = new NiagaraRequestDto();
		request.setHttpMethod("PUT");
		request.setPath("/components/123");
		request.setQueryParameters(queryParameters);
		// The payload is XML text carried inside a string field, so it has to come back as the
		// same text.
		request.setPayload("<niagaraComponentDto><id>123</id></niagaraComponentDto>");
		request.setLocale("de-DE");

		String xml = JaxbXml.getInstance().marshalData(request);
		NiagaraRequestDto received = JaxbXml.getInstance().unmarshalData(xml, NiagaraRequestDto.class);

		assertEquals(request, received);
		// Reads one value by its key to show the map is rebuilt as a usable map, not only as data
		// that compares equal.
		assertEquals("25", received.getQueryParameters().get("limit"));
	}

	@Test
	void responseRoundTrips() throws Exception {
		NiagaraResponseDto response = new NiagaraResponseDto();
		response.setStatus(404);
		response.setPayload("Route not found");
		response.setLocalizedPayload("Route nicht gefunden");
		// Both timestamps lie far above the int range (2^31 is about 2.1e9), so the round trip
		// also shows they keep their full long value.
		response.setRequestReceived(1_700_000_000_000L);
		response.setResponseSent(1_700_000_000_042L);

		String xml = JaxbXml.getInstance().marshalData(response);

		assertEquals(response, JaxbXml.getInstance().unmarshalData(xml, NiagaraResponseDto.class));
	}
}
