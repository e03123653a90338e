/*
 * Unchecked exception holding just a message string, with no cause or extra fields.
 */
package com.fendenex.environet.evo.jobbatch.multiserver.exceptions;

public class EvoServerStatusException extends RuntimeException {

    private static final long serialVersionUID = 3873625469236727951L;

    public EvoServerStatusException(String message) {
        super(message);
    }
}
