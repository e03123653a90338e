/*
 * Queries rack entities through the caller's EntityManager: all racks at a location, one rack by
 * name at a location, and the racks reached through the circuits of a device. getType names
 * RackEntity as the class for the base DAO.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for racks.
 */
@Repository
public class HibernateRackDao extends HibernateDao<RackEntity> {

    /**
     * getResultList gives an empty list, not null, for a location without racks.
     */
    public List<RackEntity> findByLocation(String locationId, EntityManager em) {
        return em.createQuery("SELECT r FROM RackEntity r WHERE r.location.id = :locationId", RackEntity.class)
                .setParameter("locationId", locationId)
                .getResultList();
    }

    /**
     * Returns null when the location holds no rack of that name.
     */
    public RackEntity findByNameAndLocation(String name, String locationId, EntityManager em) {
        List<RackEntity> racks = em.createQuery("SELECT r FROM RackEntity r WHERE r.name = :name AND r.location.id = :locationId", RackEntity.class)
                .setParameter("name", name)
                .setParameter("locationId", locationId)
                .getResultList();
        // When names repeat at a location, the first of an unordered result wins.
        return racks.isEmpty() ? null : racks.get(0);
    }

    /**
     * Racks fed by a circuit of the given device.
     */
    public List<RackEntity> findByDevice(String deviceId, EntityManager em) {
        // The query starts from circuits, not racks; DISTINCT keeps a rack that is fed by several
        // circuits of the device from being listed more than once.
        return em.createQuery("SELECT DISTINCT c.rack FROM CircuitEntity c WHERE c.device.id = :deviceId", RackEntity.class)
                .setParameter("deviceId", deviceId)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return RackEntity.class;
    }
}
