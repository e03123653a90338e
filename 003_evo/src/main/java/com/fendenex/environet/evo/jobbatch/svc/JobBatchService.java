package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.backupjob.svc.BackupJobDetailsService;
import com.fendenex.environet.evo.jobbatch.backupjob.svc.BackupJobThread;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.multiserver.AddEvoServersJobThread;
import com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto.AddEvoServersJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.multiserver.svc.AddEvoServersJobDetailsService;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.svc.ValidatePointsJobDetailsService;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.svc.ValidatePointsJobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class JobBatchService {
    private final ApplicationContext applicationContext;
    private final BackupJobDetailsService backupJobDetailsService;
    private final ValidatePointsJobDetailsService deviceTemplateApplyJobDetailsService;
    private final HibernateJobBatchDao hibernateJobBatchDao;
    private final AddEvoServersJobDetailsService addEvoServersJobDetailsService;

    /**
     * Queries the unacknowledged job batches by the given query.  A query result will be returned containing
     * the job batches that match the query, each with its job details.
     * <p>
     * This operation does not wait for the job batches to finish.  To see if a job batch has finished running,
     * check the status property of the job batch returned in the query result.
     *
     * @param query The query.
     * @return The query result.
     */
    public QueryResult<JobBatchDto> getJobBatches(Query query) {
        EntityManager em = null;
        List<JobBatchDto> jobBatchDtoList =  new ArrayList<>();

        Map<String, List<JobEntity>> jobBatchIdAndJobDtoMap = new HashMap<>();


        try {
            em = HibernateTransactionManager.startTransaction();

            // Only unacknowledged batches are visible here, so a batch acknowledged through
            // updateJobBatch drops out of later queries.
            List<JobBatchEntity> jobBatchEntityList = hibernateJobBatchDao.findUnacknowledged(em);

            // A null list from the DAO is treated the same as an empty one and gives an empty
            // result.
            if (jobBatchEntityList != null) {
                for (JobBatchEntity jobBatchEntity : jobBatchEntityList) {
                    // Keep the job list so it can be merged into the job DTOs after
                    // the job DTOs are fetched outside of the transaction.
                    jobBatchIdAndJobDtoMap.put(jobBatchEntity.getId(), jobBatchEntity.getJobs());

                    // The job details are fetched separately below.
                    JobBatchDto jobBatchDto = convertToDtoExcludeJobs(jobBatchEntity);
                    jobBatchDtoList.add(jobBatchDto);
                }
            }

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // Filtering, sorting and paging are applied in memory to the full unacknowledged list, not
        // in the database.
        QueryResult<JobBatchDto> queryResult = Query.executeQuery(query, jobBatchDtoList);

        for (JobBatchDto jobBatchDto : queryResult.getResults()) {
            // Job details are fetched per batch after the query has paged and filtered, so only
            // the batches that are returned pay for their details. This runs outside the
            // transaction above; the saved job entity lists carry the generic job fields across.
            JobDetailsService jobDetailsService = getJobDetailsService(CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class));
            List<JobDto> jobDtoList = jobDetailsService.getJobDetails(jobBatchDto.getId());

            // Copy the generic job attributes from the job entities into the job DTOs.
            List<JobEntity> jobEntityList = jobBatchIdAndJobDtoMap.get(jobBatchDto.getId());
            mergeJobsIntoDetails(jobEntityList, jobDtoList);

            jobBatchDto.setJobs(jobDtoList);
        }

        return queryResult;
    }

    /**
     * Gets the job batch with the given ID.  If there is a job batch that matches the ID, it will be returned.
     * If there is no job batch that matches the ID, null will be returned.
     *
     * @param jobBatchId The job batch ID.
     * @return The job batch that matches the ID, or null if there is no match.
     */
    public JobBatchDto getJobBatch(String jobBatchId) {
        JobBatchDto jobBatchDto = null;
        EntityManager em = null;

        List<JobEntity> jobEntityList = null;

        try {
            em = HibernateTransactionManager.startTransaction();

            JobBatchEntity jobBatchEntity = hibernateJobBatchDao.findById(jobBatchId, em);

            if (jobBatchEntity != null) {
                // Keep the job list so it can be merged into the job DTOs after
                // the job DTOs are fetched outside of the transaction.
                jobEntityList = jobBatchEntity.getJobs();

                // The job details are fetched separately below.
                jobBatchDto = convertToDtoExcludeJobs(jobBatchEntity);
            }

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        if (jobBatchDto != null) {
            JobDetailsService jobDetailsService = getJobDetailsService(CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class));
            List<JobDto> jobDtoList = jobDetailsService.getJobDetails(jobBatchDto.getId());

            // Copy the generic job attributes from the job entities into the job DTOs.
            mergeJobsIntoDetails(jobEntityList, jobDtoList);

            jobBatchDto.setJobs(jobDtoList);
        }

        return jobBatchDto;
    }

    /**
     * Creates a job batch with its job details and hands its jobs to the job manager for execution.
     * If the job manager is not running, an invalid parameter exception will be thrown.
     *
     * @param jobBatchDto The batch to create.
     * @return The created job batch, as read back after creation.
     */
    public JobBatchDto createJobBatch(JobBatchDto jobBatchDto) {
        // The job manager is checked before anything is stored, so no batch is created that could
        // never have its threads started.
        if (!JobManager.getInstance().isStarted()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        EntityManager em = null;

        // A null batch is rejected before its type is looked up.
        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        JobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class);

        if (batchType == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, jobBatchDto.getBatchType());
        }

        // The added/created job DTOs.
        List<? extends JobDto> jobDtoList;

        JobBatchEntity jobBatchEntity;

        try {
            em = HibernateTransactionManager.startTransaction();

            jobBatchEntity = convertToNewEntity(jobBatchDto);

            hibernateJobBatchDao.create(jobBatchEntity, em);

            List<? extends JobDto> jobsFromJobBatch = jobBatchDto.getJobs();

            List<JobEntity> jobEntityList = jobBatchEntity.getJobs();

            // Copy the generated job IDs into the job DTOs so that they can be
            // merged with the job details.
            for (int i = 0; i < jobEntityList.size(); i++) {
                // Job entities are created in the same order as the incoming job DTOs, so index i
                // pairs each DTO with its entity. The ID is read only after create(), which is
                // what assigns it; reading it earlier would copy nulls and no job details would
                // later match in mergeJobsIntoDetails.
                jobsFromJobBatch.get(i).setId(jobEntityList.get(i).getId());
            }

            JobDetailsService jobDetailsService = getJobDetailsService(batchType);

            // The details service receives the DTOs that now carry the generated job IDs, and it
            // may add to the batch entity, which is why the entity is updated again before the
            // commit.
            jobDtoList = jobDetailsService.createJobDetails(jobsFromJobBatch, jobBatchEntity, em);

            hibernateJobBatchDao.update(jobBatchEntity, em);

            HibernateTransactionManager.commitTransaction(em);

        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);

            throw t;
        }

        JobBatchDto createdJobBatchDto = convertToDto(jobBatchEntity, jobDtoList);

        // The batch is read back in its own transaction so the caller sees the stored state; the
        // returned value is this read-back, not the DTO built just above.
        JobBatchDto clonedJobBatchDto = getJobBatch(createdJobBatchDto.getId());

        // Hand the job threads to the job manager for execution.
        JobManager.getInstance().addJobThreads(createdJobBatchDto.getId(), getJobThreads(createdJobBatchDto, batchType));

        return clonedJobBatchDto;
    }

    /**
     * Updates the given job batch.  If an action is set, the batch is stopped gracefully ("STOP") or
     * terminated ("TERMINATE").  Otherwise the batch is acknowledged, which is only allowed for
     * completed batches.
     *
     * @param jobBatchDto The job batch to save.
     */
    public void updateJobBatch(JobBatchDto jobBatchDto) {
        if (!JobManager.getInstance().isStarted()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MANAGER_NOT_RUNNING);
        }

        String actionStop = "STOP";
        String actionTerminate = "TERMINATE";

        EntityManager em = null;

        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        // A null, empty or blank action means an acknowledge request. This path requires
        // acknowledged to be true, so a batch can never be set back to unacknowledged here.
        if (jobBatchDto.getAction() == null || jobBatchDto.getAction().trim().isEmpty()) {
            if (!jobBatchDto.isAcknowledged()) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_CANNOT_UPDATE_DIRECTLY);
            }

            try {
                em = HibernateTransactionManager.startTransaction();

                JobBatchEntity jobBatchEntity = hibernateJobBatchDao.findById(jobBatchDto.getId(), em);

                if (jobBatchEntity == null) {
                    throw new EntityNotFoundException("A job batch with the ID '" + jobBatchDto.getId() + "' was not found.");
                }

                // Only completed batches can be acknowledged; pending or running ones are rejected
                // before anything is changed.
                if (!JobBatchStatus.COMPLETE.equals(jobBatchEntity.getStatus())) {
                    throw new InvalidParameterException(MessageKeys.JOB_BATCH_CANNOT_ACK_INCOMPLETE);
                }

                jobBatchEntity.setAcknowledged(jobBatchDto.isAcknowledged());
                BeanMappingUtils.setDefaultUpdatedFields(jobBatchEntity);

                // The version check comes after the entity has been changed in memory but before
                // the update call; if it fails, the catch rolls everything back.
                OptimisticLockingHelper.validateVersion(jobBatchDto, jobBatchEntity);

                hibernateJobBatchDao.update(jobBatchEntity, em);

                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable t) {
                HibernateTransactionManager.rollbackTransaction(em);

                throw t;
            }
        } else if (jobBatchDto.getAction().equalsIgnoreCase(actionStop)) {
            JobManager.getInstance().gracefulStopJobBatch(jobBatchDto.getId());
        } else if (jobBatchDto.getAction().equalsIgnoreCase(actionTerminate)) {
            JobManager.getInstance().forceQuitJobBatch(jobBatchDto.getId());
        } else {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_ACTION, jobBatchDto.getAction());
        }
    }

    /**
     * Batch updates (acknowledges) the job batches filtered by the query filter.
     * The batch result may still contain errors even when the operation doesn't
     * throw an exception (e.g. if some of the updates failed, but some succeed).
     * <p>
     * Only the acknowledged flag is used from the template; all other fields in the
     * DTO are ignored.  The query filter selects which job batches are updated.
     *
     * @param jobBatchDtoTemplate The template holding the acknowledged flag to apply.
     * @param query The query whose filter selects the job batches.
     * @return An object representing the result of the batch update operation.
     */
    public BatchResultDto updateJobBatches(JobBatchDto jobBatchDtoTemplate, Query query) {
        BatchResultDto result = new BatchResultDto();

        if (jobBatchDtoTemplate == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // The selection reuses getJobBatches, so only unacknowledged batches can match, and the
        // number matched is the query's total count, which can exceed the page that is processed.
        QueryResult<JobBatchDto> queryResults = getJobBatches(query);

        if (queryResults != null && queryResults.getResults() != null) {
            result.setNumberMatched(queryResults.getTotalCount());

            for (JobBatchDto jobBatchDtoToUpdate :queryResults.getResults()) {
                try {
                    applyTemplateChangesToJobBatch(jobBatchDtoToUpdate, jobBatchDtoTemplate);
                    // Each batch is updated in its own transaction. A failure is recorded against
                    // that batch and the loop continues, so earlier successes stay committed.
                    this.updateJobBatch(jobBatchDtoToUpdate);
                    result.increaseNumberProcessed();
                } catch(Exception e) {
                    result.addErrorMessage(String.valueOf(jobBatchDtoToUpdate.getId()), jobBatchDtoToUpdate.getBatchType(), e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Apply the changes from one job batch to another by copying the relevant fields
     * from the template to the one to update.
     *
     * @param jobBatchDtoToUpdate The job batch DTO to update
     * @param jobBatchDtoTemplate The job batch DTO template that should be applied.
     */
    private void applyTemplateChangesToJobBatch(JobBatchDto jobBatchDtoToUpdate, JobBatchDto jobBatchDtoTemplate) {
        if (jobBatchDtoToUpdate != null && jobBatchDtoTemplate != null) {
            jobBatchDtoToUpdate.setAcknowledged(jobBatchDtoTemplate.isAcknowledged());
        }
    }

    /**
     * Deletes the job batch that matches the given ID.  Jobs that are related to that job batch
     * will also be deleted.  If the job batch cannot be found, a not found exception
     * will be thrown.  If the job manager is running and the job batch has not run to completion
     * (e.g. it is in-progress or pending), then an invalid parameter exception will be thrown.
     * If the job manager is not running, batches that are not complete may be deleted as well.
     *
     * @param jobBatchId The job batch ID.
     */
    public void deleteJobBatch(String jobBatchId) {
        EntityManager em = null;

        try {
            em = HibernateTransactionManager.startTransaction();

            JobBatchEntity jobBatchEntity = hibernateJobBatchDao.findById(jobBatchId, em);

            if (jobBatchEntity == null) {
                throw new EntityNotFoundException("A job batch with the ID '" + jobBatchId + "' was not found.");
            }

            // Incomplete batches may only be deleted while the job manager is stopped, when no
            // thread can still be working on them.
            if (JobManager.getInstance().isStarted() && !JobBatchStatus.COMPLETE.equals(jobBatchEntity.getStatus())) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_CANNOT_DELETE_INCOMPLETE);
            }

            JobDetailsService jobDetailsService = getJobDetailsService(jobBatchEntity.getBatchType());

            // Job details are deleted before the batch itself, inside the same transaction, so a
            // failure in either removes nothing.
            jobDetailsService.deleteJobDetails(jobBatchId, em);

            hibernateJobBatchDao.delete(jobBatchId, em);

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
    }

    /**
     * Hides the passwords of the job details.
     *
     * @param jobBatchDto The job batch to update with hidden passwords.
     */
    public void hidePasswords(JobBatchDto jobBatchDto) {
        // A null batch is ignored. An unknown batch type string gives a null type, and the switch
        // on it in getJobDetailsService then throws a NullPointerException.
        if (jobBatchDto != null) {
            JobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class);

            JobDetailsService jobDetailsService = getJobDetailsService(batchType);
            jobDetailsService.hidePasswords(jobBatchDto.getJobs());
        }
    }

    private JobBatchDto convertToDtoExcludeJobs(JobBatchEntity jobBatchEntity) {
        JobBatchDto jobBatchDto = null;

        if (jobBatchEntity != null) {
            jobBatchDto = new JobBatchDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(jobBatchEntity, jobBatchDto);
            // The status and type enums are exposed to clients by their constant names, which are
            // the same names enumLookup parses back in.
            jobBatchDto.setBatchType(jobBatchEntity.getBatchType().name());
            jobBatchDto.setBatchName(jobBatchEntity.getBatchName());
            jobBatchDto.setAcknowledged(jobBatchEntity.isAcknowledged());
            jobBatchDto.setStatus(jobBatchEntity.getStatus().name());
        }

        return jobBatchDto;
    }

    private JobBatchDto convertToDto(JobBatchEntity jobBatchEntity, List<? extends JobDto> jobDtoList) {
        JobBatchDto jobBatchDto = null;

        if (jobBatchEntity != null) {
            jobBatchDto = convertToDtoExcludeJobs(jobBatchEntity);

            mergeJobsIntoDetails(jobBatchEntity.getJobs(), jobDtoList);

            jobBatchDto.setJobs(jobDtoList);
        }

        return jobBatchDto;
    }

    /**
     * Copies the generic fields of each job entity onto the detail DTO with the same ID. Detail
     * DTOs with no matching entity are left as they are, and entities with no detail DTO are
     * ignored. A null entity list throws a NullPointerException, so callers must not pass a batch
     * whose job list is null.
     */
    private void mergeJobsIntoDetails(List<JobEntity> jobEntityList, List<? extends JobDto> jobDetailsList) {
        Map<String, JobEntity> jobEntityMap = new HashMap<>();

        for (JobEntity jobEntity: jobEntityList) {
            jobEntityMap.put(jobEntity.getId(), jobEntity);
        }

        for (JobDto jobDto: jobDetailsList) {
            if (jobEntityMap.containsKey(jobDto.getId())) {
                JobEntity jobEntity = jobEntityMap.get(jobDto.getId());

                jobDto.setCreatedBy(jobEntity.getCreatedBy());
                jobDto.setStatus(jobEntity.getStatus().name());
                // The entity keeps the status time as epoch milliseconds; for example, 0 becomes
                // the start of 1970 UTC.
                jobDto.setStatusTime(new Date(jobEntity.getStatusTime()));
                jobDto.setMessage(jobEntity.getMessage());
                // The entity's exclusive group name is exposed under the DTO name sequential
                // processing group.
                jobDto.setSequentialProcessingGroup(jobEntity.getExclusiveGroupName());
                jobDto.setLocale(jobEntity.getLocale());
            }
        }
    }

    private JobBatchEntity convertToNewEntity(JobBatchDto jobBatchDto) {
        JobBatchEntity jobBatchEntity = new JobBatchEntity();

        BeanMappingUtils.setDefaultCreatedFields(jobBatchEntity);
        BeanMappingUtils.setDefaultUpdatedFields(jobBatchEntity);

        // Check that the batch type is valid.
        JobBatchType batchType = CommonUtils.enumLookup(jobBatchDto.getBatchType(), JobBatchType.class);

        if (batchType == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, jobBatchDto.getBatchType());
        }

        jobBatchEntity.setBatchType(batchType);
        jobBatchEntity.setBatchName(jobBatchDto.getBatchName());
        jobBatchEntity.setStatus(JobBatchStatus.PENDING);
        jobBatchEntity.setAcknowledged(false);
        jobBatchEntity.setJobs(convertJobsToNewEntityList(jobBatchDto));

        return jobBatchEntity;
    }

    /**
     * One pending job entity is built per job DTO, keeping the DTO order that createJobBatch
     * relies on for assigning IDs. An empty or null job list is rejected. Each job's unique ID
     * must be distinct within the batch; a duplicate fails the whole batch before anything is
     * stored.
     */
    private List<JobEntity> convertJobsToNewEntityList(JobBatchDto jobBatchDto) {
        List<JobEntity> jobEntityList = new ArrayList<>();

        List<? extends JobDto> jobDtoList = jobBatchDto.getJobs();

        if (jobDtoList == null || jobDtoList.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
        }

        Set<String> uniqueJobIds = new HashSet<>();

        for (JobDto jobDto: jobDtoList) {
            String uniqueJobId = jobDto.getUniqueId();

            if (uniqueJobIds.contains(uniqueJobId)) {
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_DUPLICATE_KEY, uniqueJobId);
            }

            uniqueJobIds.add(uniqueJobId);

            JobEntity jobEntity = new JobEntity();

            // Every job is stamped with the calling user and the user's locale at creation time,
            // so later status messages can be produced for that user.
            jobEntity.setCreatedBy(EvoContext.getUserPrincipal().getName());
            jobEntity.setStatus(JobStatus.PENDING);
            jobEntity.setStatusTime(new Date().getTime());
            jobEntity.setLocale(LocaleService.getUserLocale());

            jobEntityList.add(jobEntity);
        }

        return jobEntityList;
    }

    /**
     * Each job DTO is cast to the thread type for the batch, so every job in a batch must be the
     * detail DTO of that batch's type, or a ClassCastException is thrown. The switch has one case
     * per batch type, matching getJobDetailsService; both must be extended together when a type is
     * added.
     */
    List<JobThread> getJobThreads(JobBatchDto jobBatchDto, JobBatchType batchType) {
        List<JobThread> jobThreadList = new ArrayList<>();

        for (JobDto jobDto: jobBatchDto.getJobs()) {
            switch (batchType) {
                case VALIDATE_POINTS:
                    jobThreadList.add(new ValidatePointsJobThread((ValidatePointsJobDto) jobDto, applicationContext));
                    break;
                case BACKUP:
                    jobThreadList.add(new BackupJobThread((BackupJobDto) jobDto, applicationContext));
                    break;
                case ADD_EVO_SERVERS:
                    jobThreadList.add(new AddEvoServersJobThread((AddEvoServersJobDetailsDto) jobDto, applicationContext));
                    break;
                default:
                    throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, batchType.name());
            }
        }

        return jobThreadList;
    }

    /**
     * The VALIDATE_POINTS type is served by the service held in
     * deviceTemplateApplyJobDetailsService. A null type throws a NullPointerException from the
     * switch, not an invalid type error.
     */
    private JobDetailsService getJobDetailsService(JobBatchType batchType) {

        switch (batchType) {
            case VALIDATE_POINTS:
                return deviceTemplateApplyJobDetailsService;
            case BACKUP:
                return backupJobDetailsService;
            case ADD_EVO_SERVERS:
                return addEvoServersJobDetailsService;
            default:
                throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_TYPE, batchType.name());
        }
    }
}
