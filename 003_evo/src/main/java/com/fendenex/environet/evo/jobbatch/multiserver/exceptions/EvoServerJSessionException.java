/*
 * Unchecked exception that keeps only a message, with no cause or extra fields.
 */
package com.fendenex.environet.evo.jobbatch.multiserver.exceptions;

public class EvoServerJSessionException extends RuntimeException {

    private static final long serialVersionUID = 5019650876300786064L;

    public EvoServerJSessionException(String message) {
        super(message);
    }
}
