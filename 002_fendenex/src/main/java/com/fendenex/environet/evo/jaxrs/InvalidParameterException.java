package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Thrown when a REST service finds an invalid parameter.
 */
public class InvalidParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private String localizedMessage;
	
	public InvalidParameterException() {
		
	}
	
	public InvalidParameterException(MessageKeys messageKey, Object...args) {
		// The plain message is always the English text so logs stay readable, while the localized
		// text is kept separately for the user.
		super(LocaleService.formatEnglishMessage(messageKey, args));
		this.localizedMessage = LocaleService.formatMessage(messageKey, args); 
	}
	
	public InvalidParameterException(String message, String localizedMessage) {
		super(message);
		this.localizedMessage = localizedMessage;
	}
	
	public InvalidParameterException(MessageKeys messageKey, Throwable cause, Object...args) {
		super(LocaleService.formatEnglishMessage(messageKey, args), cause);
		this.localizedMessage = LocaleService.formatMessage(messageKey, args);
	}

	/**
	 * Generates an instance of InvalidParameterException by wrapping one that
	 * happened earlier. The localized message of the wrapped exception is
	 * inserted as the first parameter of the localized message.
	 * 
	 * @param messageKey
	 *            Key for the message to display to the user.
	 * @param cause
	 *            The InvalidParameterException that is causing this being
	 *            thrown.
	 * @param args
	 *            Other params for the message.
	 */
	public InvalidParameterException(MessageKeys messageKey,
			InvalidParameterException cause, Object... args) {
		// The English message carries only the cause's message; args are left out of it and used
		// only for the localized text.
		super(LocaleService.formatEnglishMessage(messageKey, cause.getMessage()),
				cause);
		// The cause's localized message becomes argument 0, so the caller's args shift to
		// positions 1 and up in the message pattern.
		args = ArrayUtils.insert(0, args, cause.getLocalizedMessage());
		this.localizedMessage = LocaleService.formatMessage(messageKey, args);
	}

	@Override
	public String getLocalizedMessage() {
		// Instances made with the no-argument constructor have no localized text and fall back to
		// the plain message.
		if (localizedMessage != null) {
			return localizedMessage;
		} else {
			return getMessage();
		}
	}
}
