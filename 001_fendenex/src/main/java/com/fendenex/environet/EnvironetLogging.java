/*
 * Static logging helpers that write to a single log named "EnvironetCore". Every source-aware
 * method funnels into log(), which checks the level and prefixes the message with a tag derived
 * from the source object by generateSource(). The dumpBytes helpers render byte buffers as quoted
 * text for inclusion in messages.
 */
package com.fendenex.environet;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;

public class EnvironetLogging {

	/**
	 * These ints are passed unchanged as the level argument to Log.isLoggable and Log.log.
	 */
	private static final int TRACE = 0;
	private static final int MESSAGE = 1;
	private static final int WARNING = 2;
	private static final int ERROR = 3;

	private final static Log coreLogObject;

	static {
		coreLogObject = Log.getLog("EnvironetCore");
	}

	/**
	 * The level check comes first so that the source tag is only built when the message will
	 * actually be written.
	 */
	private static void log(Log log, Object source, int level, String msg, Throwable t) {
		if (log.isLoggable(level)) {
			String message = generateSource(log, source) + ": " + msg;
			log.log(level, message, t);
		}
	}

	/**
	 * For example, a component whose type display name is the log name followed by " Foo" and
	 * whose name is "foo" becomes "(Foo)". If its name were "bar", it would become "(Foo(bar))". A
	 * null source yields "(null)".
	 */
	private static String generateSource(Log log, Object source) {
		String typeDisplayName = null;
		String objectName = null;
		if (source == null) {
		} else if (source instanceof BComponent) {
			typeDisplayName = ((BComponent) source).getTypeDisplayName(null);
			objectName = ((BComponent) source).getName();
		} else if (source instanceof BStruct) {
			typeDisplayName = ((BStruct) source).getTypeDisplayName(null);
			objectName = ((BStruct) source).getName();
		} else if (source instanceof Class<?>) {
			typeDisplayName = ((Class<?>) source).getSimpleName();
			objectName = null;
		} else {
			// Any other object uses Class.toString(), such as "class java.lang.String", paired
			// with the name "object".
			typeDisplayName = source.getClass().toString();
			objectName = "object";
		}
		String prefix = log.getLogName();
		if (typeDisplayName != null) {
			if (typeDisplayName.startsWith(prefix)) {
				typeDisplayName = typeDisplayName
							.substring(prefix.length())
							.trim();
			}
			if (objectName == null || objectName.equalsIgnoreCase(typeDisplayName)) {
				return "(" + typeDisplayName + ")";
			}
			return "(" + typeDisplayName + "(" + objectName + "))";
		}
		return "(null)";
	}

	/**
	 * Log a trace message.
	 */
	public static void coreTrace(Object source, String message, Throwable error) {
		log(coreLogObject, source, TRACE, message, error);
	}

	/**
	 * Log a message.
	 */
	public static void coreMessage(Object source, String message, Throwable error) {
		log(coreLogObject, source, MESSAGE, message, error);
	}

	/**
	 * Log a warning.
	 */
	public static void coreWarning(Object source, String message, Throwable error) {
		log(coreLogObject, source, WARNING, message, error);
	}

	/**
	 * Log a error.
	 */
	public static void coreError(Object source, String message, Throwable error) {
		log(coreLogObject, source, ERROR, message, error);
	}

	/**
	 * Unlike the other overloads, this one adds no source tag and compares ERROR against
	 * getSeverity() directly instead of calling isLoggable.
	 */
	public static void coreError(String message, Throwable error) {
		if (ERROR >= coreLogObject.getSeverity()) {
			coreLogObject.log(ERROR, message, error);
		}
	}

	/**
	 * Log a trace message.
	 */
	public static void coreTrace(Object source, String message) {
		log(coreLogObject, source, TRACE, message, null);
	}

	/**
	 * Log a message.
	 */
	public static void coreMessage(Object source, String message) {
		log(coreLogObject, source, MESSAGE, message, null);
	}

	/**
	 * Log a warning.
	 */
	public static void coreWarning(Object source, String message) {
		log(coreLogObject, source, WARNING, message, null);
	}

	/**
	 * Log a error.
	 */
	public static void coreError(Object source, String message) {
		log(coreLogObject, source, ERROR, message, null);
	}

	/**
	 * Test if tracing is enabled.
	 */
	public static boolean isTraceEnabled() {
		return coreLogObject.isLoggable(TRACE);
	}

	private static String byteRepresentation(byte b) {
		// Negative bytes (0x80 and above) fail this test, so they print as signed decimals. For
		// example, (byte) 0xFF gives "\-1" and 0x0A gives "\10".
		if (b >= 0x20) {
			return Character.toString((char) b);
		}
		return "\\" + b;
	}

	/**
	 * Dump the buffer of bytes.
	 */
	public static String dumpBytes(byte[] buffer) {
		if (buffer != null) {
			return dumpBytes(buffer, buffer.length);
		}
		return "";
	}

	/**
	 * Dump the buffer of bytes.
	 */
	public static String dumpBytes(byte[] buffer, int len) {
		if (buffer == null) {
			return "";
		}
		// The first len bytes are wrapped in single quotes, so {0x41, 0x0A} produces 'A\10'.
		StringBuilder sb = new StringBuilder();
		sb.append('\'');
		for (int i = 0; i < len; i++) {
			sb.append(byteRepresentation(buffer[i]));
		}
		sb.append('\'');
		return sb.toString();
	}
}
