package com.fendenex.environet.evo.jobbatch.svc;

/**
 * The state of one job of a batch.
 */
public enum JobStatus {
    /**
     * JobEntity stores these by name (EnumType.STRING), so renaming a constant breaks existing
     * rows.
     */
    PENDING,
    IN_PROGRESS,
    SUCCESSFUL,
    FAILED,
    CANCELLED
}
