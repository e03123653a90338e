/*
 * Looks up rack feed entities by name with JPQL on an EntityManager the caller passes in, and
 * gives RackFeedEntity to the shared base DAO as its type.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for rack feeds.
 */
@Repository
public class HibernateRackFeedDao extends HibernateDao<RackFeedEntity> {

    /**
     * Returns null when no feed has that name.
     */
    public RackFeedEntity findByName(String name, EntityManager em) {
        // This query sets no row limit, so every feed with that name is loaded and only the first
        // is returned, in no set order.
        List<RackFeedEntity> rackFeeds = em.createQuery("SELECT f FROM RackFeedEntity f WHERE f.name = :name", RackFeedEntity.class)
                .setParameter("name", name)
                .getResultList();
        return rackFeeds.isEmpty() ? null : rackFeeds.get(0);
    }

    /**
     * Returns RackFeedEntity as the class the HibernateDao base works with.
     */
    @Override
    protected Class getType() {
        return RackFeedEntity.class;
    }
}
