/*
 * Tests message formatting in LocaleService, which keeps the user locale as static state; the null
 * reset after each test keeps a locale set in one test from reaching the next.
 */
package com.fendenex.environet.evo.locale.svc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocaleServiceTest {

	@AfterEach
	void resetLocale() {
		LocaleService.setUserLocale(null);
	}

	@Test
	void formatsMessageWithItsArgument() {
		// The argument fills the key's placeholder in the English text.
		assertEquals("Invalid query field: weight",
				LocaleService.formatEnglishMessage(MessageKeys.QUERY_INVALID_PARAMETER, "weight"));

		// A locale without its own strings falls back to the English text.
		LocaleService.setUserLocaleFromLanguageTag("fr-FR");
		assertEquals(Locale.FRANCE, LocaleService.getUserLocale());
		assertEquals("The filter on power has no value.",
				LocaleService.formatMessage(MessageKeys.QUERY_MISSING_FIELD_VALUE, "power"));

		// The locale is still fr-FR here, so the exception's message is the English fallback,
		// formatted from the key and its argument.
		InvalidParameterException e = new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, "abc");
		assertEquals("abc is not a valid whole number.", e.getMessage());
	}

	@Test
	void everyMessageKeyHasAString() {
		assertDoesNotThrow(LocaleService::initialize);
	}
}
