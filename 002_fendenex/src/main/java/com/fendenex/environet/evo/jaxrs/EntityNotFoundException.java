package com.fendenex.environet.evo.jaxrs;

/**
 * Thrown when a REST service is asked for an entity that does not exist; answered with 404.
 */
public class EntityNotFoundException extends RuntimeException {

	/**
	 * Fixed at 1; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public EntityNotFoundException(String message) {
		super(message);
	}

	public EntityNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
