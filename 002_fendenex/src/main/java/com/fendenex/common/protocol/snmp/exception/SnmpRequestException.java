package com.fendenex.common.protocol.snmp.exception;

/**
 * A request that got an error, a report or no response at all. errorStatus is the PDU error
 * status, or {@link #NO_RESPONSE} when the agent did not answer; errorIndex is the PDU error index.
 */
public class SnmpRequestException extends SnmpException {

	private static final long serialVersionUID = 1L;

	/**
	 * The status used for a request that timed out or got no response PDU.
	 */
	public static final int NO_RESPONSE = 10000;

	/**
	 * Public and final: set once and read directly by the code that rewraps the exception.
	 */
	public final int errorIndex;
	public final int errorStatus;

	public SnmpRequestException(String message, int errorIndex, int errorStatus) {
		super(message);
		this.errorIndex = errorIndex;
		this.errorStatus = errorStatus;
	}

	/**
	 * Subclasses may override this; a timeout answers true whatever its status.
	 */
	public boolean iSnmpErrorNoResponse() {
		return errorStatus == NO_RESPONSE;
	}
}
