package com.fendenex.environet.evo.jaxrs.dto;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A REST request from the web app to the station, marshalled to XML and handed to the station's
 * DataHelper, which routes it to the matching station resource.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NiagaraRequestDto {
	/** GET, POST, PUT or DELETE; the station compares it without regard to case. */
	private String httpMethod;
	/** The resource path, e.g. "/users/admin", matched against the station's routes. */
	private String path;
	/**
	 * Written by JAXB as a list of key/value entries, so the map survives the XML round trip.
	 */
	private Map<String, String> queryParameters;
	/** The request body, already marshalled to XML (or a plain string). */
	private String payload;
	/** The user's locale as a language tag (e.g. "en-US"); the station answers in it. */
	private String locale;
}
