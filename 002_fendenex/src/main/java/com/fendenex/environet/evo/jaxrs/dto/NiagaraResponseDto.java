package com.fendenex.environet.evo.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's answer to a NiagaraRequestDto, marshalled to XML.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NiagaraResponseDto {
	/** HTTP status code. */
	private int status;
	/** The response body, marshalled to XML, or a plain message. */
	private String payload;
	/** A message already translated to the request's locale, if any. */
	private String localizedPayload;
	/** Station time (epoch milliseconds) when the request was received. */
	private long requestReceived;
	/** Station time (epoch milliseconds) when the response was sent. */
	private long responseSent;
}
