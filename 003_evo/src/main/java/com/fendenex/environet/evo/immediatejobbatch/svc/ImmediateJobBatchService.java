package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.BacnetScanJobThread;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanJobDetailsService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanModbusJobThread;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanSnmpJobThread;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Immediate job batch service class used to interface with RESTful job API.
 */
@Service
@RequiredArgsConstructor
public class ImmediateJobBatchService
{
    /** Application context */
    private final ApplicationContext applicationContext;

    /** The IP scan job details service. */
    private final IpScanJobDetailsService ipScanJobDetailsService;

    /** Static list of all the job batches */
    private static final Map<String, JobBatchDto> JOB_BATCH_CACHE = new ConcurrentHashMap<>();

    /** Static list of all the jobs. */
    private static final Map<String, JobDto> JOB_CACHE = new ConcurrentHashMap<>();

    /**
     * Static list of each job batch's last polled timestamp.
     */
    private static final Map<String, Date> JOB_BATCH_LAST_POLLED_TIMESTAMPS =
            new ConcurrentHashMap<>();

    /**
     * Gets the job batch and refreshes its last polled timestamp.
     *
     * @param jobBatchId the job batch id
     * @return the job batch
     */
    public JobBatchDto getJobBatchKeepAlive(String jobBatchId)
    {
        // The timestamp is refreshed before the read and only if the batch still has an entry, so
        // an expired batch is never revived by polling.
        updateJobBatchLastPolledTimestamp(jobBatchId);
        return this.getJobBatch(jobBatchId);
    }

    /**
     * Get a clone of the job batch from the cache.
     *
     * @param jobBatchId the job batch id
     * @return the job batch
     */
    public JobBatchDto getJobBatch(String jobBatchId)
    {
        // Callers pass ids straight from requests; an unknown id yields null here and the method
        // returns null, not an exception.
        JobBatchDto jobBatchDto = JOB_BATCH_CACHE.get(jobBatchId);

        if (jobBatchDto != null)
        {
            ImmediateJobBatchType batchType =
                    CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null)
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                        jobBatchDto.getBatchType());
            }
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            // update the job batch objects with the latest job details
            List<JobDto> updatedJobDtos = new ArrayList<>();
            // Each job is replaced with the current copy from the job cache, since job threads
            // write progress through replaceJob and not into the batch entry.
            for (JobDto jobDto : jobBatchDto.getJobs())
            {
                JobDto jobCacheJobDto = getJob(jobDto.getId(), jobDetailsService);
                if (jobCacheJobDto == null)
                {
                    // A batch whose job id is absent from the job cache breaks the rule that both
                    // caches are filled and emptied together.
                    throw new RuntimeException(
                            String.format("Job (%s) is not in the cache.", jobDto.getId()));
                }
                updatedJobDtos.add(jobCacheJobDto);
            }
            // This writes the refreshed job list into the cached batch object itself, not just the
            // returned clone.
            jobBatchDto.setJobs(updatedJobDtos);
        }

        return cloneJobBatch(jobBatchDto);
    }

    /**
     * Get a clone of a job from the cache.
     *
     * @param jobId the job id
     * @return the job
     */
    public JobDto getJob(String jobId)
    {
        // Find the job batch in which the job ID is saved to.
        JobBatchDto jobBatchDto = findJobBatchForJobId(jobId);
        if (jobBatchDto == null)
        {
            // Jobs are only reachable through their batch, because the batch type picks the
            // details service used to clone them.
            throw new RuntimeException(String.format("Job batch (%s) is not in the cache.", jobId));
        }

        ImmediateJobBatchType batchType =
                CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
        if (batchType == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                    jobBatchDto.getBatchType());
        }
        ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

        return getJob(jobId, jobDetailsService);
    }

    /**
     * Get a clone of a job from the cache.
     *
     * @param jobId the job id
     * @param jobDetailsService the service for cloning this job's details.
     * @return the job
     */
    private JobDto getJob(String jobId, ImmediateJobDetailsService jobDetailsService)
    {
        JobDto jobDto = JOB_CACHE.get(jobId);
        return cloneJob(jobDto, jobDetailsService);
    }

    /**
     * Replace the existing job batch with a clone of the passed-in job batch (existing job batch
     * is overwritten).
     *
     * NOTE: The job batch MUST already exist in the cache.
     *
     * @param jobBatchDto the job batch DTO to replace the previous DTO with
     */
    public void replaceJobBatch(JobBatchDto jobBatchDto)
    {
        if (jobBatchDto != null)
        {
            // Replacing never inserts; a batch already deleted from the cache causes an exception
            // instead of being re-added.
            if (!JOB_BATCH_CACHE.containsKey(jobBatchDto.getId()))
            {
                throw new RuntimeException(
                        String.format("Job batch (%s) is not in the cache.", jobBatchDto.getId()));
            }

            JOB_BATCH_CACHE.put(jobBatchDto.getId(), cloneJobBatch(jobBatchDto));
        }
    }

    /**
     * Replace the existing job with a clone of the passed-in job (existing job is overwritten).
     *
     * NOTE: The job MUST already exist in the cache.
     *
     * @param jobDto the job DTO to replace the previous DTO with
     */
    public void replaceJob(JobDto jobDto)
    {
        if (jobDto != null)
        {
            if (!JOB_CACHE.containsKey(jobDto.getId()))
            {
                throw new RuntimeException(
                        String.format("Job (%s) is not in the cache.", jobDto.getId()));
            }

            // Find the job batch in which the job ID is saved to.
            JobBatchDto jobBatchDto = findJobBatchForJobId(jobDto.getId());
            if (jobBatchDto == null)
            {
                throw new RuntimeException(
                        String.format("Could not find the job batch for job id (%s).",
                                jobDto.getId()));
            }

            ImmediateJobBatchType batchType =
                    CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null)
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                        jobBatchDto.getBatchType());
            }
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            // The stored value is a clone, so later changes to the caller's object do not leak
            // into the cache.
            JOB_CACHE.put(jobDto.getId(), cloneJob(jobDto, jobDetailsService));
        }
    }

    /**
     * Deletes the job batch and all its jobs from the caches.
     *
     * @param jobBatchId the job batch id
     */
    void deleteJobBatch(String jobBatchId)
    {
        EvoLogger.info(String.format("Removing job batch (%s) from caches.", jobBatchId));

        // The timestamp is removed first, so updateJobBatch stops accepting actions for this batch
        // before its jobs leave the cache.
        JOB_BATCH_LAST_POLLED_TIMESTAMPS.remove(jobBatchId);

        JobBatchDto jobBatchDto = JOB_BATCH_CACHE.get(jobBatchId);
        if (jobBatchDto != null)
        {
            // Jobs are removed by the ids listed in the cached batch; a job whose id is not listed
            // there stays in the job cache.
            List<? extends JobDto> jobs = jobBatchDto.getJobs();
            if (jobs != null)
            {
                for (JobDto jobDto : jobs)
                {
                    JOB_CACHE.remove(jobDto.getId());
                }
            }
        }

        JOB_BATCH_CACHE.remove(jobBatchId);
    }

    /**
     * Gets the job batch last polled timestamp.
     *
     * @param jobBatchId the job batch id
     * @return the last polled timestamp
     */
    Date getJobBatchLastPolledTimestamp(String jobBatchId)
    {
        return JOB_BATCH_LAST_POLLED_TIMESTAMPS.get(jobBatchId);
    }

    /**
     * Creates a new job batch and the jobs on the "job threads" to be ran.
     *
     * @param jobBatchDto the job batch DTO
     * @return the job batch DTO
     */
    public JobBatchDto createJobBatch(JobBatchDto jobBatchDto)
    {
        // Batches are refused while the job manager is stopped, since there would be nothing to
        // run their threads.
        if (!ImmediateJobManager.getInstance().isStarted())
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        if (jobBatchDto == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        ImmediateJobBatchType batchType =
                CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
        if (batchType == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                    jobBatchDto.getBatchType());
        }

        // An empty job list is only allowed for BACnet scan batches.
        if ((jobBatchDto.getJobs() == null || jobBatchDto.getJobs().isEmpty())
                && !ImmediateJobBatchType.BACNET_SCAN.name().equalsIgnoreCase(jobBatchDto.getBatchType()))
        {
            // For other types a null or empty job list is rejected; a BACnet batch with a null
            // list would still fail in the loop below.
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
        }

        // Validate the job batch doesn't have the same job with the same unique key.
        List<String> uniqueIds = new ArrayList<>();
        for (JobDto jobDto : jobBatchDto.getJobs())
        {
            if (jobDto == null)
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_JOB);
            }

            String uniqueJobId = jobDto.getUniqueId();
            // Duplicates are judged by the job's unique key, not by id, because ids are not
            // assigned until after validation.
            if (uniqueIds.contains(uniqueJobId))
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_DUPLICATE_KEY,
                        uniqueJobId);
            }
            uniqueIds.add(uniqueJobId);
        }

        ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

        // Allow the job details service to validate the job details data (including any other
        // details in the job batch data) or throw an invalid parameter exception.
        jobDetailsService.validateJobDetails(jobBatchDto);

        // Any client-supplied batch and job ids are overwritten with fresh UUIDs, so callers
        // cannot choose or collide with existing ids.
        jobBatchDto.setId(CommonUtils.generateUUID());

        for (JobDto jobDto : jobBatchDto.getJobs())
        {
            jobDto.setId(CommonUtils.generateUUID());
            jobDto.setLocale(LocaleService.getUserLocale());
        }

        // Add the job batch to the cache.
        addJobBatch(jobBatchDto);
        // The timestamp entry marks the batch as live; without it updateJobBatch and keep-alive
        // reads ignore the batch.
        JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(jobBatchDto.getId(), new Date());

        // Create a clone job batch and its jobs (outside of the cache) so the job threads don't
        // affect
        // the job batch and its jobs in the cache.
        try
        {
            // Threads get their own clone, so their changes reach the cache only through the
            // replace methods.
            JobBatchDto cloneJobBatchDto = cloneJobBatch(jobBatchDto);
            ImmediateJobManager.getInstance().
                    addJobThreads(jobBatchDto.getId(), createJobThreads(cloneJobBatchDto));
        }
        catch (Exception e)
        {
            // If building or registering threads fails, the batch and its jobs are removed from
            // all three caches before the exception is rethrown.
            deleteJobBatch(jobBatchDto.getId());
            throw e;
        }

        // The returned object is the caller's own DTO, now holding the generated ids, not the
        // cached copy.
        return jobBatchDto;
    }

    /**
     * Updates a job batch by changing its status.
     *
     * The action (STOP or TERMINATE) to be changed should be stored in the job batches action
     * property.
     *
     * @param jobBatchDto the job batch DTO
     */
    public void updateJobBatch(JobBatchDto jobBatchDto)
    {
        if (!ImmediateJobManager.getInstance().isStarted())
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        final String actionStop = "STOP";
        final String actionTerminate = "TERMINATE";

        if (jobBatchDto == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        // A blank id is rejected here; an id with no timestamp entry falls through silently and
        // the request succeeds without any effect.
        if (StringUtils.isNullOrBlank(jobBatchDto.getId()))
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MISSING_ID);
        }

        // Only job batches that still have a last polled timestamp can be updated.
        if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(jobBatchDto.getId()))
        {
            // Refresh the job batch's last polled timestamp.
            updateJobBatchLastPolledTimestamp(jobBatchDto.getId());

            // Only the action of the job batch can be updated.
            if (jobBatchDto.getAction() == null || jobBatchDto.getAction().trim().isEmpty())
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_CANNOT_UPDATE_DIRECTLY);
            }
            else if (jobBatchDto.getAction().equalsIgnoreCase(actionStop))
            {
                ImmediateJobManager.getInstance().gracefulStopJobBatch(jobBatchDto.getId());
            }
            else if (jobBatchDto.getAction().equalsIgnoreCase(actionTerminate))
            {
                ImmediateJobManager.getInstance().forceQuitJobBatch(jobBatchDto.getId());
            }
            else
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_ACTION,
                        jobBatchDto.getAction());
            }
        }
    }

    /**
     * Hides any passwords that maybe contained in the job batch jobs details.
     *
     * @param jobBatchDto the job batch DTO
     */
    public void hidePasswords(JobBatchDto jobBatchDto)
    {
        if (jobBatchDto != null)
        {
            ImmediateJobBatchType batchType =
                    CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null)
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                        jobBatchDto.getBatchType());
            }

            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);
            // Masking is applied to the DTO passed in, so it must be a clone and never a cached
            // instance.
            jobDetailsService.hidePasswords(jobBatchDto.getJobs());
        }
    }

    /**
     * This routine creates a list of the job threads to be ran for the in-progress job batch.
     *
     * @param jobBatchDto the job batch DTO
     * @return the in-memory job threads
     */
    private List<JobThread> createJobThreads(JobBatchDto jobBatchDto)
    {
        List<JobThread> jobThreads = new ArrayList<>();
        ImmediateJobBatchType batchType =
                CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
        if (batchType == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                    jobBatchDto.getBatchType());
        }

        for (JobDto jobDto : jobBatchDto.getJobs())
        {
            // The job is cast to IpScanJobDto for every known type; a job of another subclass
            // throws ClassCastException.
            switch (batchType)
            {
                case IP_SCAN_SNMP:
                    jobThreads.add(
                            new IpScanSnmpJobThread((IpScanJobDto) jobDto, applicationContext));
                    break;

                case IP_SCAN_MODBUS:
                    jobThreads.add(
                            new IpScanModbusJobThread((IpScanJobDto) jobDto, applicationContext));
                    break;

                case BACNET_SCAN:
                    jobThreads.add(
                            new BacnetScanJobThread((IpScanJobDto) jobDto, applicationContext));
                    break;

                // IP_SCAN has no thread type, so a batch of that type is refused here after it has
                // already been cached.
                default:
                    throw new InvalidParameterException(
                            MessageKeys.JOB_BATCH_INVALID_IMMEDIATE_TYPE,
                            batchType.name());
            }
        }

        return jobThreads;
    }

    /**
     * Get the immediate job details request handler service.
     *
     * @param batchType the job batch type
     * @return the immediate job details request handler service
     */
    private ImmediateJobDetailsService getJobDetailsService(ImmediateJobBatchType batchType)
    {
        switch (batchType)
        {
            case IP_SCAN_SNMP:
            case IP_SCAN_MODBUS:
            case BACNET_SCAN:
                return ipScanJobDetailsService;

            // IP_SCAN reaches this branch, so every lookup for such a batch throws an invalid type
            // exception.
            default:
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_IMMEDIATE_TYPE,
                        batchType);
        }
    }

    /**
     * Updates the job batch's last polled timestamp.
     *
     * NOTE: If the job batch doesn't exist in the cache, the job batch will not be "re-added".
     *
     * @param jobBatchId the job batch id
     */
    private void updateJobBatchLastPolledTimestamp(String jobBatchId)
    {
        // Do not add the "updated" timestamp to the cache if it no longer exists in the cache.
        if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(jobBatchId))
        {
            JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(jobBatchId, new Date());
        }
    }

    /**
     * Caches the job batch and its jobs.
     *
     * @param jobBatchDto the job batch DTO to add to the cache
     */
    private void addJobBatch(JobBatchDto jobBatchDto)
    {
        if (jobBatchDto != null)
        {
            // The batch is cached before the type is checked; if the check fails, the batch entry
            // is left without any jobs.
            JOB_BATCH_CACHE.put(jobBatchDto.getId(), cloneJobBatch(jobBatchDto));
            ImmediateJobBatchType batchType =
                    CommonUtils.enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
            if (batchType == null)
            {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                        jobBatchDto.getBatchType());
            }
            ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

            for (JobDto jobDto : jobBatchDto.getJobs())
            {
                JOB_CACHE.put(jobDto.getId(), cloneJob(jobDto, jobDetailsService));
            }
        }
    }

    /**
     * Returns a clone of the job batch DTO.
     *
     * @param jobBatchDto the job batch DTO to be cloned
     * @return a clone of the job batch DTO or null
     */
    private JobBatchDto cloneJobBatch(JobBatchDto jobBatchDto)
    {
        JobBatchDto clone = null;
        if (jobBatchDto != null)
        {
            clone = new JobBatchDto();
            clone.setId(jobBatchDto.getId());
            clone.setCreatedDateTime(jobBatchDto.getCreatedDateTime());
            clone.setUpdatedDateTime(jobBatchDto.getUpdatedDateTime());
            clone.setCreatedBy(jobBatchDto.getCreatedBy());
            clone.setLastUpdatedBy(jobBatchDto.getLastUpdatedBy());
            clone.setBatchName(jobBatchDto.getBatchName());
            clone.setBatchType(jobBatchDto.getBatchType());
            clone.setStatus(jobBatchDto.getStatus());
            clone.setAction(jobBatchDto.getAction());
            clone.setAcknowledged(jobBatchDto.isAcknowledged());

            // A null job list stays null in the clone rather than becoming an empty list.
            if (jobBatchDto.getJobs() != null)
            {
                ImmediateJobBatchType batchType = CommonUtils
                        .enumLookup(jobBatchDto.getBatchType(), ImmediateJobBatchType.class);
                if (batchType == null)
                {
                    throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE,
                            jobBatchDto.getBatchType());
                }
                ImmediateJobDetailsService jobDetailsService = getJobDetailsService(batchType);

                List<JobDto> cloneJobDtos = new ArrayList<>();
                // The list is attached before it is filled; if cloning a job throws, the clone is
                // discarded anyway.
                clone.setJobs(cloneJobDtos);
                for (JobDto jobDto : jobBatchDto.getJobs())
                {
                    cloneJobDtos.add(cloneJob(jobDto, jobDetailsService));
                }
            }
        }

        return clone;
    }

    /**
     * Returns a clone of the job DTO.
     *
     * @param jobDto the job DTO to be cloned
     * @param jobDetailsService the service for cloning this job's details.
     * @return a clone of the job DTO or null
     */
    private JobDto cloneJob(JobDto jobDto, ImmediateJobDetailsService jobDetailsService)
    {
        JobDto clone = null;
        if (jobDto != null)
        {
            // A null job clones to null without needing a service, but a non-null job requires
            // one.
            if (jobDetailsService == null)
            {
                throw new RuntimeException("Job details service was not set.");
            }

            clone = jobDetailsService.cloneJob(jobDto);
        }
        return clone;
    }

    /**
     * Gets the job batch DTO for the specified job ID.
     *
     * @param jobId the job id
     * @return the job batch DTO which contains this job.
     */
    private JobBatchDto findJobBatchForJobId(String jobId)
    {
        JobBatchDto foundJobBatchDto = null;
        // This scans every job in every cached batch, so lookup time grows with the total number
        // of cached jobs.
        for (JobBatchDto jobBatchDto : JOB_BATCH_CACHE.values())
        {
            for (JobDto jobDto : jobBatchDto.getJobs())
            {
                if (jobDto.getId().equals(jobId))
                {
                    foundJobBatchDto = jobBatchDto;
                    break;
                }
            }

            if (foundJobBatchDto != null)
            {
                return foundJobBatchDto;
            }
        }

        // Reaching this point means no batch holds the job, so the result is null.
        return foundJobBatchDto;
    }

    /** Enum of immediate job batch types. */
    public enum ImmediateJobBatchType
    {
        /**
         * IP_SCAN passes the type lookup but has no details service or thread, so batches of this
         * type cannot be created or read.
         */
        IP_SCAN,
        IP_SCAN_MODBUS,
        IP_SCAN_SNMP,
        BACNET_SCAN
    }
}
