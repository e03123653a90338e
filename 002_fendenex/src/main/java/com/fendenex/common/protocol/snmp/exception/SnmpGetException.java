/*
 * Thrown by failed get, get-next and table requests; the constructor takes the error index before
 * the status.
 */
package com.fendenex.common.protocol.snmp.exception;

public class SnmpGetException extends SnmpRequestException {

	private static final long serialVersionUID = 1L;

	public SnmpGetException(String message, int errorIndex, int errorStatus) {
		super(message, errorIndex, errorStatus);
	}
}
