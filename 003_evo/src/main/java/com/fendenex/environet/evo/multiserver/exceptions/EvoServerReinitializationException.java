/*
 * Defines an unchecked exception that carries two texts built from one message key and its
 * arguments. The standard message is formatted in English, while getLocalizedMessage returns the
 * locale-specific text.
 */
package com.fendenex.environet.evo.multiserver.exceptions;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

public class EvoServerReinitializationException extends RuntimeException {

    private static final long serialVersionUID = 7798094444993730372L;
    private final String localizedMessage;

    public EvoServerReinitializationException(final MessageKeys messageKey, final Object... args) {
        super(LocaleService.formatEnglishMessage(messageKey, args));
        localizedMessage = LocaleService.formatMessage(messageKey, args);
    }

    @Override
    public String getLocalizedMessage() {
        // Falls back to the English message from getMessage when the localized text is null.
        return localizedMessage != null ? localizedMessage : getMessage();
    }
}
