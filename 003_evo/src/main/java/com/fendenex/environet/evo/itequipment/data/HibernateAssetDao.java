/*
 * Loads asset entities through the caller's EntityManager, finding one by exact name within a
 * rack, and names AssetEntity as the class the base DAO serves.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for assets.
 */
@Repository
public class HibernateAssetDao extends HibernateDao<AssetEntity> {

    /**
     * Returns null when the rack holds no asset of that name.
     */
    public AssetEntity findByNameAndRack(String name, String rackId, EntityManager em) {
        List<AssetEntity> assets = em.createQuery("SELECT a FROM AssetEntity a WHERE a.name = :name AND a.rack.id = :rackId", AssetEntity.class)
                .setParameter("name", name)
                .setParameter("rackId", rackId)
                .getResultList();
        // If several assets in the rack share the name, the first in the list is returned; the
        // query sets no order.
        return assets.isEmpty() ? null : assets.get(0);
    }

    @Override
    protected Class getType() {
        return AssetEntity.class;
    }
}
