/*
 * Gives the generic Hibernate DAO the server-credentials entity class, so its inherited
 * persistence operations work on that entity.
 */
package com.fendenex.environet.evo.multiserver.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerCredentialsEntity;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateEvoServerCredentialsDao extends HibernateDao<EvoServerCredentialsEntity> {


    @Override
    protected Class getType() {
        return EvoServerCredentialsEntity.class;
    }
}
