package com.fendenex.environet.evo.jobbatch.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * Queries for job batches; a batch's jobs are loaded along with it.
 */
@Repository
public class HibernateJobBatchDao extends HibernateDao<JobBatchEntity> {

    /**
     * The batches not yet acknowledged, with their jobs loaded (entity graph "graph.JobBatchEntity.jobs").
     */
    public List<JobBatchEntity> findUnacknowledged(EntityManager em) {
        // Oldest first by creation time. The load graph fetches the jobs in this same query, so
        // reading them later needs no lazy load.
        return em.createQuery("SELECT b FROM JobBatchEntity b WHERE b.acknowledged = false ORDER BY b.createdDateTime", JobBatchEntity.class)
                .setHint("javax.persistence.loadgraph", em.getEntityGraph("graph.JobBatchEntity.jobs"))
                .getResultList();
    }

    @Override
    protected Class getType() {
        return JobBatchEntity.class;
    }

    /** The jobs are read after the transaction (JobBatchService.getJobBatch), so they are loaded here. */
    @Override
    protected void initialize(JobBatchEntity o) {
        Hibernate.initialize(o.getJobs());
    }
}
