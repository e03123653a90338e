package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for control groups.
 */
@Repository
public class HibernateControlGroupDao extends HibernateDao<ControlGroupEntity> {

    /**
     * Returns null when no control group has that name.
     */
    public ControlGroupEntity findByName(String name, EntityManager em) {
        // The name must match exactly, case included. With several matches, the first row returned
        // wins.
        List<ControlGroupEntity> controlGroups = em.createQuery("SELECT c FROM ControlGroupEntity c WHERE c.name = :name", ControlGroupEntity.class)
                .setParameter("name", name)
                .getResultList();
        return controlGroups.isEmpty() ? null : controlGroups.get(0);
    }

    @Override
    protected Class getType() {
        return ControlGroupEntity.class;
    }

    /**
     * Any member list added to the entity must be initialized here too. Otherwise reading it
     * outside the transaction fails on the lazy load.
     */
    @Override
    protected void initialize(ControlGroupEntity o) {
        // The member lists are read after the transaction ends, when the DTO is built.
        Hibernate.initialize(o.getPoints());
        Hibernate.initialize(o.getAssets());
        Hibernate.initialize(o.getRacks());
    }
}
