package com.fendenex.environet.evo.jobbatch.svc;

/**
 * The types of job batch. The batch type is passed to JobBatchService.getJobThreads() to decide
 * which set of job threads to return.
 */

public enum JobBatchType {
	BACKUP,
	VALIDATE_POINTS,
	ADD_EVO_SERVERS
}
