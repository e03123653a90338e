package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * Thrown when the signed-in user's permission does not allow the request.
 */
public class NotAuthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String localizedMessage;

	public NotAuthorizedException(MessageKeys messageKey) {
		// English text for the logs, the user's language for the response.
		super(LocaleService.formatEnglishMessage(messageKey));
		this.localizedMessage = LocaleService.formatMessage(messageKey);
	}

	@Override
	public String getLocalizedMessage() {
		// When formatting gave no localized text, the English message is returned instead.
		return localizedMessage != null ? localizedMessage : getMessage();
	}
}
