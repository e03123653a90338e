/*
 * Supplies the validate-points parts of the JobDetailsService hooks. It maps between
 * ValidatePointsJobDto and ValidatePointsJobDetailsEntity using three fields: device id, name and
 * IP address. It creates, lists and deletes the detail rows through the caller's EntityManager and
 * transaction. updateJobDetails rewrites those three fields of an existing row in a transaction of
 * its own; ValidatePointsJobThread calls it once the device is known.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.data.HibernateValidatePointsJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity.ValidatePointsJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ValidatePointsJobDetailsService extends JobDetailsService {

    /**
     * Every read and write of validate-points detail rows goes through this DAO.
     */
    private final HibernateValidatePointsJobDetailsDao hibernateValidatePointsJobDetailsDao;

    @Override
    public void deleteJobDetails(String jobBatchId, EntityManager em) {
        // Removes all detail rows of the batch inside the caller's transaction; nothing is
        // committed here.
        hibernateValidatePointsJobDetailsDao.deleteByJobBatchId(jobBatchId, em);
    }

    @Async
    void updateJobDetails(ValidatePointsJobDto validatePointsJobDto) {
        if (validatePointsJobDto != null) {
            EntityManager em = null;
            try {
                em = HibernateTransactionManager.startTransaction();
                ValidatePointsJobDetailsEntity jobDetailsEntity = hibernateValidatePointsJobDetailsDao.findByJobId(validatePointsJobDto.getId(), em);
                if(jobDetailsEntity == null) {
                    throw new EntityNotFoundException("A validate points job with the job ID '" + validatePointsJobDto.getId() + "' was not found.");
                }
                // update device details
                jobDetailsEntity.setDeviceId(validatePointsJobDto.getDeviceId());
                jobDetailsEntity.setName(validatePointsJobDto.getName());
                jobDetailsEntity.setIpAddress(validatePointsJobDto.getIpAddress());
                hibernateValidatePointsJobDetailsDao.update(jobDetailsEntity, em);
                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable t) {
                // The transaction is rolled back before the exception is rethrown, so the caller
                // gets the original exception and no partial update remains.
                HibernateTransactionManager.rollbackTransaction(em);
                throw t;
            }
        }
    }

    @Override
    protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em) {
        // Returns the batch's detail rows as read through the caller's EntityManager.
        return hibernateValidatePointsJobDetailsDao.findByJobBatchId(jobBatchId, em);
    }

    @Override
    protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em) {

        JobDto jobDto = null;

        if (jobDetailsEntity != null) {
            // The cast throws ClassCastException for any other JobDetailsEntity type.
            ValidatePointsJobDetailsEntity validatePointsDetailsEntity = (ValidatePointsJobDetailsEntity) jobDetailsEntity;
            // The row is created in the caller's transaction, which commits it; the inherited
            // convertToJobDto then builds the returned DTO. A null entity gives a null result.
            hibernateValidatePointsJobDetailsDao.create(validatePointsDetailsEntity, em);
            jobDto = convertToJobDto(validatePointsDetailsEntity);
        }

        return jobDto;
    }

    @Override
    protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity) {

        ValidatePointsJobDto validatePointsJobDto = null;

        if (jobDetailsEntity != null) {

            ValidatePointsJobDetailsEntity validatePointsJobDetailsEntity = (ValidatePointsJobDetailsEntity) jobDetailsEntity;

            validatePointsJobDto = new ValidatePointsJobDto();
            // Only the three detail fields are copied; other DTO fields such as the id or status
            // are left unset here.
            validatePointsJobDto.setDeviceId(validatePointsJobDetailsEntity.getDeviceId());
            validatePointsJobDto.setName(validatePointsJobDetailsEntity.getName());
            validatePointsJobDto.setIpAddress(validatePointsJobDetailsEntity.getIpAddress());

        }
        return validatePointsJobDto;
    }

    @Override
    protected JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em) {

        ValidatePointsJobDetailsEntity jobDetailsEntity = null;

        if (jobDto != null) {

            // A fresh entity gets the same three fields copied from the DTO. A null DTO gives a
            // null entity, and any other DTO type throws ClassCastException.
            ValidatePointsJobDto validatePointsJobDto = (ValidatePointsJobDto) jobDto;

            jobDetailsEntity = new ValidatePointsJobDetailsEntity();
            jobDetailsEntity.setDeviceId(validatePointsJobDto.getDeviceId());
            jobDetailsEntity.setName(validatePointsJobDto.getName());
            jobDetailsEntity.setIpAddress(validatePointsJobDto.getIpAddress());
        }

        return jobDetailsEntity;
    }

    @Override
    protected void hidePasswords(List<? extends JobDto> jobDtoList) {

        //  No passwords in validate points job dtos to hide
    }
}
