/*
 * Runs JPQL against backup job details through an EntityManager the caller passes in, so the
 * caller owns its transaction: a bulk delete of one batch's rows, a list of one batch's rows, and
 * a lookup of one row by job. The delete's executeUpdate needs an active transaction on that
 * EntityManager.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.backupjob.data.entity.BackupJobDetailsEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

/**
 * Queries for the backup job details table, keyed by batch ID or job ID.
 */
@Repository
public class HibernateBackupJobDetailsDao extends HibernateDao<BackupJobDetailsEntity> {

    public void deleteByJobBatchId(String jobBatchId, EntityManager entityManager) {

        String queryString = "delete from BackupJobDetailsEntity as h where h.jobBatch.id = :jobBatchId";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("jobBatchId", jobBatchId);

        // A bulk delete goes straight to the database and skips the persistence context, so
        // entities already loaded in this EntityManager are not marked removed.
        query.executeUpdate();
    }

    @Override
    protected Class getType() {
        return BackupJobDetailsEntity.class;
    }

    public List<? extends JobDetailsEntity> findByJobBatchId(String jobBatchId, EntityManager em) {

        String queryString = "select h from BackupJobDetailsEntity h where h.jobBatch.id = :jobBatchId";
        Query query = em.createQuery(queryString);
        query.setParameter("jobBatchId", jobBatchId);

        @SuppressWarnings("unchecked")
        List<BackupJobDetailsEntity> list = query.getResultList();

        return list;
    }

    public BackupJobDetailsEntity findByJobId(String jobId, EntityManager em) {

        String queryString = "select h from BackupJobDetailsEntity h where h.job.id = :jobId";
        Query query = em.createQuery(queryString);
        query.setParameter("jobId", jobId);

        @SuppressWarnings("unchecked")
        List<BackupJobDetailsEntity> list = query.getResultList();

        // No match gives null rather than an exception; with several matches, whichever row the
        // database returns first is used, since the query has no ORDER BY.
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(0);
        } else {
            return null;
        }
    }
}
