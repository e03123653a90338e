/*
 * Adds nothing to HibernateDao except the entity class, JobEntity, that getType returns.
 */
package com.fendenex.environet.evo.jobbatch.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateJobDao extends HibernateDao<JobEntity> {

    @Override
    protected Class getType() {
        return JobEntity.class;
    }
}
