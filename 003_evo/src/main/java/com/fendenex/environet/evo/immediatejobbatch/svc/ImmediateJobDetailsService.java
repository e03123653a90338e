package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.List;

/**
 * The part of an immediate job batch (kept in memory, not stored) that depends on the kind of its
 * jobs.
 */
public abstract class ImmediateJobDetailsService {

    /**
     * Checks the details of the batch's jobs; throws an InvalidParameterException when they are
     * not enough to run.
     */
    public abstract void validateJobDetails(JobBatchDto jobBatchDto);

    /**
     * Removes the passwords from the jobs before they are sent to a client.
     */
    public abstract void hidePasswords(List<? extends JobDto> jobDtos);

    /**
     * A copy of the job that shares no changeable state with it.
     */
    public abstract JobDto cloneJob(JobDto jobDto);
}
