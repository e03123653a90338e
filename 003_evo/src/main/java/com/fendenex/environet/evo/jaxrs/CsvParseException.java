package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * Thrown when an uploaded CSV file cannot be parsed.
 */
public class CsvParseException extends RuntimeException {

	/**
	 * Bump this only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String localizedMessage;

	public CsvParseException(MessageKeys messageKey, Object... args) {
		// English text for the logs, the user's language for the response.
		super(LocaleService.formatEnglishMessage(messageKey, args));
		this.localizedMessage = LocaleService.formatMessage(messageKey, args);
	}

	@Override
	public String getLocalizedMessage() {
		// When formatting gave no localized text, the English message is returned instead.
		return localizedMessage != null ? localizedMessage : getMessage();
	}
}
