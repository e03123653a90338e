package com.fendenex.environet.evo.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the audit lines built by AuditLoggerAspect to their own logger, apart from EvoLogger's.
 */
public class AuditLogger {

	/**
	 * This name is a child of EvoLogger's logger name, so by default audit records also reach that
	 * parent's handlers.
	 */
	private static final Logger logger = Logger.getLogger("com.fendenex.environet.evo.audit");

	public static void info(String message) {
		logger.log(Level.INFO, message);
	}
}
