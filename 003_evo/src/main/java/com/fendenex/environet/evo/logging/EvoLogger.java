package com.fendenex.environet.evo.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logger of the evo web app; its three levels are those of java.util.logging, which the
 * servlet container writes to its own log.
 */
public class EvoLogger {

	/**
	 * One logger serves the whole app, so the level configured for this name filters every call
	 * below.
	 */
	private static final Logger logger = Logger.getLogger("com.fendenex.environet.evo");

	public static void info(String message) {
		logger.log(Level.INFO, message);
	}

	public static void warning(String message) {
		logger.log(Level.WARNING, message);
	}

	/**
	 * Passing the throwable keeps its stack trace in the record, which putting only its message
	 * into the text would lose.
	 */
	public static void warning(String message, Throwable throwable) {
		logger.log(Level.WARNING, message, throwable);
	}

	public static void severe(String message) {
		logger.log(Level.SEVERE, message);
	}

	public static void severe(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
