package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Keeps the details of one kind of job (a row per job, tied to the job and its batch). The job
 * DTOs carry the id of their job.
 */
public abstract class JobDetailsService {

    /**
     * The job DTOs of the batch, with their details; the job's own fields are merged in by the
     * caller.
     */
    public List<JobDto> getJobDetails(String jobBatchId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<JobDto> jobDtos = new ArrayList<>();
            List<? extends JobDetailsEntity> entities = doGetJobDetailEntityList(jobBatchId, em);
            // A null list from the subclass gives an empty result, never null.
            if (entities != null) {
                for (JobDetailsEntity entity : entities) {
                    // A null conversion is added as it is, so the list can hold null entries.
                    jobDtos.add(convertToJobDto(entity));
                }
            }
            return jobDtos;
        });
    }

    /**
     * Stores the details of each job DTO, tied to the job entity of the batch with the same id.
     */
    public List<? extends JobDto> createJobDetails(List<? extends JobDto> jobDtos, JobBatchEntity jobBatchEntity, EntityManager em) {
        List<JobDto> createdJobDtos = new ArrayList<>();
        for (JobDto jobDto : jobDtos) {
            JobEntity jobEntity = null;
            // Linear search per DTO: n DTOs against m jobs cost n×m comparisons, e.g. 100 by 100
            // is 10,000. Every job must already have an id.
            for (JobEntity candidate : jobBatchEntity.getJobs()) {
                if (candidate.getId().equals(jobDto.getId())) {
                    jobEntity = candidate;
                    break;
                }
            }
            // When no job has the DTO's id, jobEntity stays null and goes to the subclass as null.
            JobDetailsEntity jobDetailsEntity = doConvertToNewEntity(jobDto, jobEntity, jobBatchEntity.getId(), em);
            // A null entity from the subclass skips linking but is still passed to
            // doCreateJobDetails.
            if (jobDetailsEntity != null) {
                jobDetailsEntity.setJobBatch(jobBatchEntity);
                jobDetailsEntity.setJob(jobEntity);
            }
            // The result keeps input order, one entry per DTO.
            createdJobDtos.add(doCreateJobDetails(jobDetailsEntity, em));
        }
        return createdJobDtos;
    }

    /**
     * Converts the details and sets the DTO's id to the id of their job.
     */
    protected JobDto convertToJobDto(JobDetailsEntity jobDetailsEntity) {
        JobDto jobDto = doConvertToJobDto(jobDetailsEntity);
        // Without a job, the DTO keeps whatever id the subclass gave it.
        if (jobDto != null && jobDetailsEntity.getJob() != null) {
            jobDto.setId(jobDetailsEntity.getJob().getId());
        }
        return jobDto;
    }

    public abstract void deleteJobDetails(String jobBatchId, EntityManager em);

    protected abstract void hidePasswords(List<? extends JobDto> jobDtos);

    protected abstract List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em);

    protected abstract JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em);

    protected abstract JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity);

    protected abstract JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em);
}
