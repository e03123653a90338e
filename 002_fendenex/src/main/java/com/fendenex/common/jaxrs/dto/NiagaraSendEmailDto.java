package com.fendenex.common.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An e-mail the station is asked to send through its outgoing account. The recipients are one
 * string, separated by semicolons; the attachments are file paths on the station's host.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraSendEmailDto {
	/**
	 * A single string that separates several recipients with semicolons.
	 */
	private String toAddresses;
	private String replyTo;
	private String subject;
	private String bodyText;
	/**
	 * FIELD access makes JAXB bind these fields directly rather than through the Lombok accessors.
	 */
	private String[] attachmentFilePaths;
}
