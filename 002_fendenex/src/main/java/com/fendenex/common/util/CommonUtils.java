package com.fendenex.common.util;

import com.fendenex.environet.evo.query.Query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class CommonUtils {

	private static final Pattern UUID_PATTERN = Pattern
			.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	/**
	 * The field that maintenance events and the other station entities are identified by.
	 */
	private static final String UUID_FIELD = "uuid";

	/**
	 * Finds the constant of enumType whose name matches value, ignoring case and surrounding
	 * spaces. Null when value is null, blank or names no constant.
	 */
	public static <E extends Enum<E>> E enumLookup(String value, Class<E> enumType) {
		E result = null;
		if (value != null && enumType != null) {
			String name = value.trim();
			for (E constant : enumType.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(name)) {
					result = constant;
					break;
				}
			}
		}
		return result;
	}

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * True for the canonical 8-4-4-4-12 hexadecimal form; null is not valid.
	 */
	public static boolean isValidUUID(String uuid) {
		return uuid != null && UUID_PATTERN.matcher(uuid).matches();
	}

	public static double convertToCelsius(double fahrenheit) {
		// For example 212 °F gives 100 °C and 98.6 °F gives about 37 °C.
		return (fahrenheit - 32.0) * 5.0 / 9.0;
	}

	public static double convertToFahrenheit(double celsius) {
		// The inverse of convertToCelsius, for example -40 °C gives -40 °F.
		return celsius * 9.0 / 5.0 + 32.0;
	}

	/**
	 * Gives one textual form per OID, so that ".1.3.6.1.2.1.1.1.0" and " 1.3.6.1.2.1.1.1.0" compare
	 * equal: surrounding spaces and leading dots are dropped. Null stays null.
	 */
	public static String normalizeOid(String oid) {
		if (oid == null) {
			return null;
		}
		String normalized = oid.trim();
		// Every leading dot goes, so "..1.3" becomes "1.3"; trailing dots and inner spaces are
		// kept.
		while (normalized.startsWith(".")) {
			normalized = normalized.substring(1);
		}
		return normalized;
	}

	/**
	 * The uuids that the query's IN and EQ filters on "uuid" allow, to fetch an early subset. An
	 * empty list means the query does not narrow the uuids, so everything must be fetched.
	 */
	public static List<String> getUuidsForPreFilter(Query query) {
		if (query == null) {
			// A fresh empty list, which by the rule above means no narrowing.
			return new ArrayList<>();
		}
		return query.getAllowedPrefilterValues(UUID_FIELD, String.class);
	}

	/**
	 * Copies every non-null field of source, including inherited ones, onto target and returns
	 * target, so the values set in source win and target keeps the rest. Static, final and primitive
	 * fields (never unset) are left alone.
	 */
	public static Object mergeObjects(Object source, Object target) throws IllegalAccessException {
		if (source == null) {
			return target;
		}
		if (target == null) {
			// The source object itself is returned, not a copy.
			return source;
		}
		// Walks the source's class chain, not the target's.
		Class<?> clazz = source.getClass();
		while (clazz != null && clazz != Object.class) {
			// A class's fields are copied only when target is an instance of it, so with a
			// subclass source and a superclass target only the shared superclass fields move.
			if (clazz.isAssignableFrom(target.getClass())) {
				for (Field field : clazz.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.getType().isPrimitive()) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(source);
					if (value != null) {
						field.set(target, value);
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return target;
	}
}
