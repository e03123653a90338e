package com.fendenex.common.protocol.snmp.exception;

/**
 * Base of the SNMP request failures, so a cause chain can be recognised as SNMP-caused.
 */
public class SnmpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so callers must catch or declare SNMP failures.
	 */
	public SnmpException(String message) {
		super(message);
	}
}
