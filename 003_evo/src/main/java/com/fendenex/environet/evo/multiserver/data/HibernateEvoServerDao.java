/*
 * Queries server entities through a caller-supplied EntityManager, by IP or by a list of ids. The
 * entity class it reports to the generic Hibernate base class drives the inherited operations.
 * Neither query opens or manages its own EntityManager.
 */
package com.fendenex.environet.evo.multiserver.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerEntity;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateEvoServerDao extends HibernateDao<EvoServerEntity> {

    /**
     * Returns null when no server has this IP. If several match, getSingleResult throws
     * NonUniqueResultException, which is not caught and reaches the caller.
     */
    public EvoServerEntity findByIp(final String ip, final EntityManager entityManager) {
        final Query query = entityManager
                .createQuery("SELECT evo_server FROM EvoServerEntity evo_server WHERE evo_server.ip = :ip");
        query.setParameter("ip", ip);
        EvoServerEntity evoServerEntity = null;
        try {
            evoServerEntity = (EvoServerEntity) query.getSingleResult();
        } catch (NoResultException ignored) {
        }
        return evoServerEntity;
    }


    @Override
    protected Class getType() {
        return EvoServerEntity.class;
    }

    /**
     * Selects the servers whose id is in the given list. Any exception raised while running the
     * query gives an empty list instead, so callers cannot tell a failure from no matches.
     */
    public List<EvoServerEntity> getFloorPlanEvoServers(final List<String> floorPlanEvoServerIds, final EntityManager entityManager) {
        final Query query = entityManager
                .createQuery("SELECT evo_server FROM EvoServerEntity evo_server WHERE evo_server.id in :ids");
        query.setParameter("ids", floorPlanEvoServerIds);
        final List<EvoServerEntity> evoServers;
        try {
            evoServers = query.getResultList();
        } catch (final Exception ex) {
            return Collections.emptyList();
        }

        return evoServers;
    }
}
