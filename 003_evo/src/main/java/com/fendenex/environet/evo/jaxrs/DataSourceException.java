package com.fendenex.environet.evo.jaxrs;

/**
 * Thrown when a data source (the Niagara station or the database) cannot serve a request.
 */
public class DataSourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSourceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so getCause returns it.
	 */
	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
