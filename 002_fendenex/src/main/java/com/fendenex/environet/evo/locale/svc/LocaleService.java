package com.fendenex.environet.evo.locale.svc;

import com.fendenex.common.util.StringUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the messages named by {@link MessageKeys} in the user's locale. The strings ship with
 * the code in the resource bundle locale/messages (locale/messages.properties holds the English
 * text, locale/messages_xx.properties the translations). Each entry is a MessageFormat pattern
 * whose {0}, {1}, ... take the arguments in the order the callers pass them.
 *
 * The user locale is kept per thread: a request or job sets it before building its messages.
 */
public class LocaleService {

	/** The classpath folder of the strings files. */
	private static final String LOCALE_DIR = "locale";
	private static final String BUNDLE_NAME = LOCALE_DIR + ".messages";

	/**
	 * Pooled threads keep the last locale set, so each request or job sets it, or clears it with
	 * null, before building messages.
	 */
	private static final ThreadLocal<Locale> USER_LOCALE = new ThreadLocal<>();

	/**
	 * Loads the English strings and checks that there is one for every MessageKeys constant, so a
	 * missing string stops the start instead of showing up later in a message.
	 */
	public static void initialize() {
		// Only English is checked: a translation without a key falls back to messages.properties
		// through the bundle's parent chain, so every key still resolves.
		ResourceBundle bundle = getBundle(Locale.ENGLISH);
		StringBuilder missing = new StringBuilder();
		for (MessageKeys key : MessageKeys.values()) {
			if (!bundle.containsKey(key.name())) {
				missing.append(missing.length() > 0 ? ", " : "").append(key.name());
			}
		}
		if (missing.length() > 0) {
			throw new IllegalStateException("The strings file " + LOCALE_DIR + "/messages.properties has no entry for: " + missing);
		}
	}

	/**
	 * Where the strings files are, as a URL, or the classpath folder name if it cannot be found.
	 */
	public static String getLocaleDir() {
		// Null when the class loader finds no entry for the folder; the URL is a file or jar URL
		// depending on packaging.
		URL url = LocaleService.class.getClassLoader().getResource(LOCALE_DIR);
		return (url != null) ? url.toString() : LOCALE_DIR;
	}

	/**
	 * The locale of the current thread's user; the default locale when none was set.
	 */
	public static Locale getUserLocale() {
		Locale locale = USER_LOCALE.get();
		// The JVM default, read on every call.
		return (locale != null) ? locale : Locale.getDefault();
	}

	/**
	 * Sets the current thread's user locale; null goes back to the default.
	 */
	public static void setUserLocale(Locale locale) {
		if (locale == null) {
			// remove rather than set(null), so the thread holds no entry at all.
			USER_LOCALE.remove();
		} else {
			USER_LOCALE.set(locale);
		}
	}

	/**
	 * Sets the current thread's user locale from an IETF language tag such as "en-US"; a null or
	 * blank tag goes back to the default.
	 */
	public static void setUserLocaleFromLanguageTag(String languageTag) {
		// forLanguageTag does not throw; it keeps the well-formed leading part of the tag, and a
		// tag with none gives the root locale, which reads messages.properties.
		setUserLocale(StringUtils.isNullOrBlank(languageTag) ? null : Locale.forLanguageTag(languageTag.trim()));
	}

	/**
	 * The message in the user's locale with the arguments filled in.
	 */
	public static String formatMessage(MessageKeys messageKey, Object... args) {
		return format(getUserLocale(), messageKey, args);
	}

	/**
	 * The message in English, for logs.
	 */
	public static String formatEnglishMessage(MessageKeys messageKey, Object... args) {
		return format(Locale.ENGLISH, messageKey, args);
	}

	/**
	 * A display name for an enum constant: the string under "EnumClass.CONSTANT" when the strings
	 * file has one, otherwise the constant name in title case ("AMPS_MAX" gives "Amps Max"). Null
	 * stays null.
	 */
	public static String formatEnum(Enum<?> value) {
		if (value == null) {
			return null;
		}
		// E.g. "ElectricalProperty.AMPS_MAX"; getDeclaringClass keeps constants with their own
		// bodies under the enum's name.
		String key = value.getDeclaringClass().getSimpleName() + "." + value.name();
		try {
			return getBundle(getUserLocale()).getString(key);
		} catch (MissingResourceException e) {
			return StringUtils.toTitleCase(value.name());
		}
	}

	private static String format(Locale locale, MessageKeys messageKey, Object... args) {
		// A null key gives null, not an exception.
		if (messageKey == null) {
			return null;
		}
		String pattern;
		try {
			pattern = getBundle(locale).getString(messageKey.name());
		} catch (MissingResourceException e) {
			// Without a string the key itself is shown, so the message is still recognisable.
			return messageKey.name();
		}
		// Formatted even without arguments, so every pattern writes a single quote as '' and an
		// unfilled {0} shows as is.
		if (args == null || args.length == 0) {
			return new MessageFormat(pattern, locale).format(new Object[0]);
		}
		// Numbers and dates follow the locale: 1234.5 in English is "1,234.5".
		return new MessageFormat(pattern, locale).format(args);
	}

	private static ResourceBundle getBundle(Locale locale) {
		// The no-fallback control keeps, say, a French lookup from landing on the JVM default
		// locale's file; ResourceBundle caches loaded bundles, so calling this on each message is
		// cheap.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale, LocaleService.class.getClassLoader(),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}
}
