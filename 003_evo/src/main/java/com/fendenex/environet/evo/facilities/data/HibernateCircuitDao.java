/*
 * Reads circuits with JPQL through the caller's EntityManager: by the owning device, rack or
 * tenant, by the location of their device, or by name within one device. Every query binds the
 * owner's id to the parameter ownerId. The list lookups return an empty list when nothing matches,
 * while the name lookup returns null.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for circuits.
 */
@Repository
public class HibernateCircuitDao extends HibernateDao<CircuitEntity> {

    /**
     * Compares the device's id, so circuits with no device never match.
     */
    public List<CircuitEntity> findByDevice(String deviceId, EntityManager em) {
        return em.createQuery("SELECT c FROM CircuitEntity c WHERE c.device.id = :ownerId", CircuitEntity.class)
                .setParameter("ownerId", deviceId)
                .getResultList();
    }

    public List<CircuitEntity> findByRack(String rackId, EntityManager em) {
        return em.createQuery("SELECT c FROM CircuitEntity c WHERE c.rack.id = :ownerId", CircuitEntity.class)
                .setParameter("ownerId", rackId)
                .getResultList();
    }

    public List<CircuitEntity> findByTenant(String tenantId, EntityManager em) {
        return em.createQuery("SELECT c FROM CircuitEntity c WHERE c.tenant.id = :ownerId", CircuitEntity.class)
                .setParameter("ownerId", tenantId)
                .getResultList();
    }

    /**
     * Circuits of the devices in the location.
     */
    public List<CircuitEntity> findByLocation(String locationId, EntityManager em) {
        // The path through c.device makes an inner join, so circuits without a device are never
        // returned here, even if their rack or tenant sits in the location.
        return em.createQuery("SELECT c FROM CircuitEntity c WHERE c.device.location.id = :ownerId", CircuitEntity.class)
                .setParameter("ownerId", locationId)
                .getResultList();
    }

    /**
     * Returns null when the device has no circuit of that name.
     */
    public CircuitEntity findByNameAndDevice(String name, String deviceId, EntityManager em) {
        // The name must match exactly; if several circuits of the device share it, the first row
        // is returned, and the query sets no order.
        List<CircuitEntity> circuits = em.createQuery("SELECT c FROM CircuitEntity c WHERE c.name = :name AND c.device.id = :ownerId", CircuitEntity.class)
                .setParameter("name", name)
                .setParameter("ownerId", deviceId)
                .getResultList();
        return circuits.isEmpty() ? null : circuits.get(0);
    }

    /**
     * Binds the generic HibernateDao base to CircuitEntity.
     */
    @Override
    protected Class getType() {
        return CircuitEntity.class;
    }
}
