package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's outgoing e-mail account. The password is only sent to the station: it is blanked
 * before the dto leaves the web app, and a null or empty password keeps the stored one. The
 * counters, status and last-poll fields are read only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EmailDto {
	/**
	 * Primitive fields arrive as false or 0 when a request leaves them out, so an omitted value
	 * cannot be told from false or 0.
	 */
	private boolean enabled;
	private String hostName;
	private int port;
	private String account;
	private String password;
	private boolean useAuthentication;
	private boolean ssl;
	private boolean startTls;
	/** The name of the mail transport, e.g. smtp. */
	private String transport;
	/** Milliseconds. */
	private long connectionTimeout;
	/** Milliseconds. */
	private long pollRate;
	private boolean debug;
	/**
	 * Reuses the recipient address type, so a reply-to address may carry a display name besides
	 * the address.
	 */
	private EmailRecipientDto.EmailAddress replyTo;
	private boolean persistent;
	private String persistenceDirectory;
	private boolean allowDisabledQueueing;
	private int queueSize;
	private int maxQueueSize;
	private int numberSent;
	private int maxSendablePerDay;
	private int numberDiscarded;
	private Date lastDiscarded;
	private String lastDiscardCause;
	private String status;
	private Date lastPollSuccess;
	private Date lastPollFailure;
	private String lastPollFailureCause;
}
