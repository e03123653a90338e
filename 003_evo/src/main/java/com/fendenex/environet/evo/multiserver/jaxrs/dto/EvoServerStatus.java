package com.fendenex.environet.evo.multiserver.jaxrs.dto;

/**
 * Enum that describes the status of a request made to an evo server.
 */
public enum EvoServerStatus {
    /**
     * Per-server outcome of a request; there is no partial state between these two.
     */
    SUCCESS, FAIL
}
