package com.fendenex.environet.evo.jaxrs;

/**
 * Thrown when a service cannot be used because it failed to initialize.
 */
public class ServiceInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public ServiceInitializationException(String message) {
		super(message);
	}
}
