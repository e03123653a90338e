package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A file of the station (certificate, licence, MIB file): its directory relative to the station
 * host, its name, the resulting path and its content. The content comes Base64 encoded, or as
 * plain text in rawFileData when a client uploads a MIB file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class StationFileDto {
	private String stationDirectory;
	private String fileName;
	private String path;
	private String bytesAsBase64;
	/**
	 * Plain text, used instead of bytesAsBase64 for MIB uploads, so the client skips Base64
	 * encoding.
	 */
	private String rawFileData;
}
