package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * An e-mail recipient of an alarm class: who gets the alarm mails, after what delay, and the
 * subject and body formats.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EmailRecipientDto {
	private String name;
	private boolean enabled;
	/** Whether acknowledgements are mailed too. */
	private boolean routeAck;
	/** Escalation delay in milliseconds. */
	private long timeDelay;
	/**
	 * Starts as an empty list so addresses can be added without a null check; the setter can still
	 * put null.
	 */
	private List<EmailAddress> emailTos = new ArrayList<>();
	private String subject;
	private String body;

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EmailAddress {
		/** The display name shown with the address; may be null. */
		private String emailName;
		private String emailAddress;
	}
}
