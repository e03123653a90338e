package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A licence request, sent by e-mail: the addresses to send it to, the reply address, the subject
 * and the body text.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class LicenseRequestDto {
	/**
	 * Plain strings; nothing here checks the addresses or requires any field.
	 */
	private String sendTo;
	private String replyTo;
	private String subject;
	private String body;
}
