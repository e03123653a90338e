package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A certificate file of the station. The id is the certificate's vendor, which is also its file
 * name; version, generated and expiration are the texts of the certificate's attributes.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class CertificateDto extends BaseDto {
	private String certificateId;
	private String certificateVersion;
	private String generated;
	private String expiration;
	private String path;
	/**
	 * Base64 lets the binary file content travel as a string in the XML or JSON body; path is
	 * where the file lies on the station.
	 */
	private String bytesAsBase64;
}
