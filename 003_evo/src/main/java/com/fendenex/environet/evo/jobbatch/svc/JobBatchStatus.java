package com.fendenex.environet.evo.jobbatch.svc;

/**
 * The state of a job batch: pending until its thread starts, in progress while its jobs run,
 * stopping or terminating after a stop or terminate action, and complete at the end (also after a
 * restart cut it short).
 */
public enum JobBatchStatus {
    PENDING,
    IN_PROGRESS,
    STOPPING,
    TERMINATING,
    /**
     * A batch that a restart cut short also ends here, so COMPLETE does not mean every job
     * succeeded.
     */
    COMPLETE
}
