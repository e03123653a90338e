/*
 * Supplies the add-server specifics to the generic JobDetailsService, where the only job-specific
 * datum is the server IP. It deletes and lists a batch's details through the DAO, creates a
 * details row, and converts between entity and DTO. The overridden hooks run on an EntityManager
 * handed in by the caller. updateJobDetails instead opens, commits or rolls back its own
 * transaction, and the job thread calls it to store the IP of the job it runs.
 */
package com.fendenex.environet.evo.jobbatch.multiserver.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.multiserver.data.HibernateAddEvoServersJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.multiserver.data.entity.AddEvoServersJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto.AddEvoServersJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class AddEvoServersJobDetailsService extends JobDetailsService {

    private final HibernateAddEvoServersJobDetailsDao hibernateAddEvoServersJobDetailsDao;

    @Override
    public void deleteJobDetails(String jobBatchId, EntityManager em) {
        // Uses the caller's EntityManager; no transaction is begun or committed here.
        hibernateAddEvoServersJobDetailsDao.deleteByJobBatchId(jobBatchId, em);
    }

    @Override
    protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em) {
        return hibernateAddEvoServersJobDetailsDao.findByJobBatchId(jobBatchId, em);
    }

    @Override
    protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em) {
        JobDto jobDto = null;
        if (jobDetailsEntity != null) {
            // The cast assumes only add-server details are passed; any other subtype raises
            // ClassCastException.
            AddEvoServersJobDetailsEntity addEvoServersJobDetailsEntity = (AddEvoServersJobDetailsEntity) jobDetailsEntity;
            hibernateAddEvoServersJobDetailsDao.create(addEvoServersJobDetailsEntity, em);
            // The DTO is produced from the entity just persisted; a null entity yields null and
            // nothing is stored.
            jobDto = convertToJobDto(addEvoServersJobDetailsEntity);
        }
        return jobDto;
    }

    @Override
    protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity) {
        AddEvoServersJobDetailsDto addEvoServersJobDetailsDto = null;
        if (jobDetailsEntity != null) {
            AddEvoServersJobDetailsEntity addEvoServersJobDetailsEntity = (AddEvoServersJobDetailsEntity) jobDetailsEntity;
            // Only the IP is copied into the new DTO.
            addEvoServersJobDetailsDto = new AddEvoServersJobDetailsDto(addEvoServersJobDetailsEntity.getIp());
        }
        return addEvoServersJobDetailsDto;
    }

    @Override
    protected JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em) {
        AddEvoServersJobDetailsEntity addEvoServersJobDetailsEntity = null;
        if (jobDto != null) {
            AddEvoServersJobDetailsDto addEvoServersJobDetailsDto = (AddEvoServersJobDetailsDto) jobDto;
            addEvoServersJobDetailsEntity = new AddEvoServersJobDetailsEntity();
            // Only the IP is carried over; the job entity, batch id and EntityManager arguments
            // are not read here.
            addEvoServersJobDetailsEntity.setIp(addEvoServersJobDetailsDto.getIp());
        }
        return addEvoServersJobDetailsEntity;
    }

    @Override
    protected void hidePasswords(List<? extends JobDto> jobDtoList) {
        //Nothing to hide
    }

    @Async
    public void updateJobDetails(AddEvoServersJobDetailsDto addEvoServersJobDetailsDto) {

        // A null DTO is ignored without error.
        if (addEvoServersJobDetailsDto != null) {
            EntityManager em = null;
            try {
                em = HibernateTransactionManager.startTransaction();
                // The row is found by the DTO's job id, not its IP; that row's IP is then
                // overwritten with the DTO's.
                AddEvoServersJobDetailsEntity jobDetailsEntity = hibernateAddEvoServersJobDetailsDao.findByJobId(addEvoServersJobDetailsDto.getId(), em);
                if (jobDetailsEntity == null) {
                    // Thrown inside the try, so the transaction is rolled back before the
                    // exception leaves.
                    throw new EntityNotFoundException("An add evo server job with the job ID '" + addEvoServersJobDetailsDto.getId() + "' was not found.");
                }
                jobDetailsEntity.setIp(addEvoServersJobDetailsDto.getIp());
                hibernateAddEvoServersJobDetailsDao.update(jobDetailsEntity, em);
                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable t) {
                HibernateTransactionManager.rollbackTransaction(em);
                throw t;
            }
        }
    }
}
