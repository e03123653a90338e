/*
 * Thrown by setMIBEntry when a set fails or gets no answer, when the status is NO_RESPONSE.
 */
package com.fendenex.common.protocol.snmp.exception;

public class SnmpSetException extends SnmpRequestException {

	private static final long serialVersionUID = 1L;

	public SnmpSetException(String message, int errorIndex, int errorStatus) {
		super(message, errorIndex, errorStatus);
	}
}
