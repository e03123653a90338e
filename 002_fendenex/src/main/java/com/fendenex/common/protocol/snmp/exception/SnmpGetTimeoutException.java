package com.fendenex.common.protocol.snmp.exception;

/**
 * A get or walk that ran out of time.
 */
public class SnmpGetTimeoutException extends SnmpGetException {

	private static final long serialVersionUID = 1L;

	/**
	 * The parameters come as status then index, the reverse of the superclass, and the call swaps
	 * them back.
	 */
	public SnmpGetTimeoutException(String message, int errorStatus, int errorIndex) {
		super(message, errorIndex, errorStatus);
	}

	/**
	 * A timeout is a missing response whatever status the walk reported.
	 */
	@Override
	public boolean iSnmpErrorNoResponse() {
		return true;
	}
}
