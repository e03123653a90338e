package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for collections.
 */
@Repository
public class HibernateCollectionDao extends HibernateDao<CollectionEntity> {

    /**
     * Loads all collections with their owners in one query (the entity's loadAllCollections
     * query), instead of one lazy load per owner.
     */
    @Override
    public List<CollectionEntity> find(EntityManager em) {
        // The read-only hint stops Hibernate from tracking these entities, so changes made to them
        // are not flushed.
        return em.createNamedQuery("loadAllCollections", CollectionEntity.class)
                .setHint("org.hibernate.readOnly", true)
                .getResultList();
    }

    /**
     * Ids of the collections that no circuit owns.
     */
    public List<String> getCollectionIdsNoCircuits(EntityManager em) {
        // Only circuit ownership is checked. A collection owned by a device, rack, tenant or group
        // still counts as having no circuits.
        return em.createQuery("SELECT c.id FROM CollectionEntity c WHERE NOT EXISTS " +
                        "(SELECT ci FROM CircuitEntity ci WHERE ci.collection = c)", String.class)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return CollectionEntity.class;
    }
}
