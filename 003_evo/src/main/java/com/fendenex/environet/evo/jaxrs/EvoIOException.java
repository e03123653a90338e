package com.fendenex.environet.evo.jaxrs;

/**
 * Unchecked wrapper of an IOException met while reading or writing a file.
 */
public class EvoIOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need no throws clause; the IOException stays reachable through
	 * getCause.
	 */
	public EvoIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
