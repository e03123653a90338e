/*
 * Looks up stored session records for servers by the IP of the linked server entity. It also gives
 * the generic Hibernate base class the session entity type for its inherited operations.
 */
package com.fendenex.environet.evo.multiserver.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.multiserver.data.entity.EvoServerSessionEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateEvoServerSessionIdDao extends HibernateDao<EvoServerSessionEntity> {


    @Override
    protected Class getType() {
        return EvoServerSessionEntity.class;
    }

    /**
     * The query follows the one-to-one link from session to server to compare IPs. No match
     * returns null, while more than one match throws NonUniqueResultException to the caller.
     */
    public EvoServerSessionEntity findByIp(final String ip, final EntityManager entityManager) {
        final Query query = entityManager
                .createQuery("SELECT evo_server_session FROM EvoServerSessionEntity evo_server_session WHERE " +
                        "evo_server_session.evoServer.ip = :ip");
        query.setParameter("ip", ip);
        EvoServerSessionEntity evoServerEntity = null;
        try {
            evoServerEntity = (EvoServerSessionEntity) query.getSingleResult();
        } catch (NoResultException ignored) {
        }
        return evoServerEntity;
    }
}
