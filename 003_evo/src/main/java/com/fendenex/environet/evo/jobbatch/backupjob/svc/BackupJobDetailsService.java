/*
 * Fills in the backup-specific parts of JobDetailsService. It stores, finds and deletes
 * BackupJobDetailsEntity rows by job batch id through HibernateBackupJobDetailsDao, and copies the
 * backup name and include-histories flag between entity and BackupJobDto. Its persistence methods
 * take the caller's EntityManager, so their work joins the caller's persistence context. A null
 * entity or DTO passed to the create or convert methods gives back null instead of an exception.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.svc;

import com.fendenex.environet.evo.jobbatch.backupjob.data.HibernateBackupJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.backupjob.data.entity.BackupJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * @see HibernateBackupJobDetailsDao
 */
@AllArgsConstructor
@Service
public class BackupJobDetailsService extends JobDetailsService
{
    private final HibernateBackupJobDetailsDao hibernateBackupJobDetailsDao;

    /**
     * Left empty because the backup fields this class maps, a name and a histories flag, hold no
     * passwords.
     */
    @Override
    protected void hidePasswords(List<? extends JobDto> jobDtos)
    {
        // No passwords to be hidden
    }

    @Override
    public void deleteJobDetails(String jobBatchId, EntityManager em)
    {
        hibernateBackupJobDetailsDao.deleteByJobBatchId(jobBatchId, em);
    }

    @Override
    protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em)
    {
        return hibernateBackupJobDetailsDao.findByJobBatchId(jobBatchId, em);
    }

    @Override
    protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em)
    {
        JobDto jobDto = null;

        if (jobDetailsEntity != null)
        {
            // The cast assumes a backup entity; any other JobDetailsEntity subtype throws
            // ClassCastException here.
            BackupJobDetailsEntity backupDetailsEntity = (BackupJobDetailsEntity)jobDetailsEntity;
            hibernateBackupJobDetailsDao.create(backupDetailsEntity, em);
            // The DTO returned is built from the entity just persisted, using the inherited
            // convertToJobDto.
            jobDto = convertToJobDto(backupDetailsEntity);
        }

        return jobDto;
    }

    @Override
    protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity)
    {
        BackupJobDto backupJobDto = null;
        if (jobDetailsEntity != null)
        {
            BackupJobDetailsEntity backupJobDetailsEntity = (BackupJobDetailsEntity)jobDetailsEntity;
            backupJobDto = new BackupJobDto();
            backupJobDto.setBackupName(backupJobDetailsEntity.getBackupName());
            backupJobDto.setIncludeHistories(backupJobDetailsEntity.isIncludeHistories());
        }

        return backupJobDto;
    }

    @Override
    protected JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em)
    {
        BackupJobDetailsEntity jobDetailsEntity = null;

        if (jobDto != null)
        {
            // As on the create path, a DTO of another JobDto subtype fails this cast. The
            // jobEntity, jobBatchId and em arguments are not used, so the new entity gets only the
            // backup name and flag.
            BackupJobDto backupJobDto = (BackupJobDto)jobDto;
            jobDetailsEntity = new BackupJobDetailsEntity();
            jobDetailsEntity.setBackupName(backupJobDto.getBackupName());
            jobDetailsEntity.setIncludeHistories(backupJobDto.isIncludeHistories());
        }

        return jobDetailsEntity;
    }
}
