/*
 * Reads and bulk-updates point entities through JPQL on an EntityManager that each caller passes
 * in, so the transaction and persistence context belong to the caller. The owner finders reach
 * points by comparing the point's collection with the owner's collection in the WHERE clause. An
 * unknown owner id matches no row and gives an empty list rather than null. The two reset methods
 * run bulk UPDATEs. findCollectionIdByEntityName picks one of five owner queries from the parent
 * type carried by a point DTO and returns the id of the collection that owner holds.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointParentType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for points. A point belongs to one collection, which is owned by a device, a
 * circuit, a rack, a tenant or a group; the finders below go through that owner.
 */
@Repository
public class HibernatePointDao extends HibernateDao<PointEntity> {

    /**
     * Matches points whose collection id is any of the given ids. A repeated id in the list does
     * not repeat rows, since each point is tested once against the IN set.
     */
    public List<PointEntity> findByCollection(List<String> collectionIds, EntityManager em) {
        return em.createQuery("SELECT p FROM PointEntity p WHERE p.collection.id IN (:collectionIds)", PointEntity.class)
                .setParameter("collectionIds", collectionIds)
                .getResultList();
    }

    /**
     * The device's own points, without those of its circuits. The list is mutable.
     */
    public List<PointEntity> findByDevice(String deviceId, EntityManager em) {
        // The join is written as a cross product filtered in the WHERE clause rather than as a
        // JOIN. If no device has the id, no row matches and the list is empty.
        return em.createQuery("SELECT p FROM PointEntity p, DeviceEntity d WHERE d.id = :ownerId AND p.collection = d.collection", PointEntity.class)
                .setParameter("ownerId", deviceId)
                .getResultList();
    }

    /**
     * The points of all circuits of the device.
     */
    public List<PointEntity> findCircuitPointsByDevice(String deviceId, EntityManager em) {
        // Circuits are found through their device reference, not through the device's own
        // collection. A device with several circuits gives the points of every circuit's
        // collection together in one list.
        return em.createQuery("SELECT p FROM PointEntity p, CircuitEntity c WHERE c.device.id = :ownerId AND p.collection = c.collection", PointEntity.class)
                .setParameter("ownerId", deviceId)
                .getResultList();
    }

    /**
     * Same shape as findByDevice, using the tenant's collection. findByRack and findByGroup below
     * follow it for racks and groups.
     */
    public List<PointEntity> findByTenant(String tenantId, EntityManager em) {
        return em.createQuery("SELECT p FROM PointEntity p, TenantEntity t WHERE t.id = :ownerId AND p.collection = t.collection", PointEntity.class)
                .setParameter("ownerId", tenantId)
                .getResultList();
    }

    public List<PointEntity> findByRack(String rackId, EntityManager em) {
        return em.createQuery("SELECT p FROM PointEntity p, RackEntity r WHERE r.id = :ownerId AND p.collection = r.collection", PointEntity.class)
                .setParameter("ownerId", rackId)
                .getResultList();
    }

    public List<PointEntity> findByGroup(String groupId, EntityManager em) {
        return em.createQuery("SELECT p FROM PointEntity p, GroupEntity g WHERE g.id = :ownerId AND p.collection = g.collection", PointEntity.class)
                .setParameter("ownerId", groupId)
                .getResultList();
    }

    /**
     * Returns null when the collection holds no point of that name.
     */
    public PointEntity findByNameAndCollection(String name, String collectionId, EntityManager em) {
        // No setMaxResults here, so every match is loaded and only the first is kept. Without an
        // ORDER BY, which match comes first is not fixed.
        List<PointEntity> points = em.createQuery("SELECT p FROM PointEntity p WHERE p.name = :name AND p.collection.id = :collectionId", PointEntity.class)
                .setParameter("name", name)
                .setParameter("collectionId", collectionId)
                .getResultList();
        return points.isEmpty() ? null : points.get(0);
    }

    /**
     * Point names of one collection mapped to their ids; names match without regard to case.
     */
    public CaseInsensitiveMap<String, String> getPointNameToIdMapForCollection(String collectionId, EntityManager em) {
        CaseInsensitiveMap<String, String> pointNameToIdMap = new CaseInsensitiveMap<>();
        // Selecting only the name and id columns returns two-element Object[] rows instead of
        // entities, so no PointEntity is loaded into the persistence context.
        List<Object[]> rows = em.createQuery("SELECT p.name, p.id FROM PointEntity p WHERE p.collection.id = :collectionId", Object[].class)
                .setParameter("collectionId", collectionId)
                .getResultList();
        for (Object[] row : rows) {
            // Column 0 is the name and column 1 the id, in the order of the SELECT list.
            pointNameToIdMap.put((String) row[0], (String) row[1]);
        }
        return pointNameToIdMap;
    }

    /**
     * Points whose alarm class is being removed get the default class instead.
     */
    public void resetAlarmClass(AlarmClassEntity removedClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        // A bulk JPQL update goes straight to the database and bypasses the persistence context.
        // Point entities already loaded in this EntityManager keep their old alarm class in memory
        // until they are refreshed.
        em.createQuery("UPDATE PointEntity p SET p.alarmClass = :defaultClass WHERE p.alarmClass = :removedClass")
                .setParameter("defaultClass", defaultAlarmClass)
                .setParameter("removedClass", removedClass)
                .executeUpdate();
    }

    /**
     * Same as resetAlarmClass, but for the warning class field. A point that holds the removed
     * class in both fields needs both calls.
     */
    public void resetWarningClass(AlarmClassEntity removedClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        em.createQuery("UPDATE PointEntity p SET p.warningClass = :defaultClass WHERE p.warningClass = :removedClass")
                .setParameter("defaultClass", defaultAlarmClass)
                .setParameter("removedClass", removedClass)
                .executeUpdate();
    }

    /**
     * Finds the collection of the named owner of a point, by the point's parent type: a device or
     * rack in the point's location, a circuit of the point's device, a tenant, or a group. Returns
     * null when there is no such owner.
     */
    public String findCollectionIdByEntityName(String entityName, PointDto pointDto, EntityManager em) {
        // A DTO with no parent type is treated as a device point.
        PointParentType parentType = pointDto.getPointParentType() == null ? PointParentType.DEVICE : pointDto.getPointParentType();
        TypedQuery<String> query;
        switch (parentType) {
            case CIRCUIT:
                // The circuit query is scoped by the point's device id. With no device there is
                // nothing to bind, so the method returns null without querying.
                if (pointDto.getDevice() == null) {
                    return null;
                }
                query = em.createQuery("SELECT c.collection.id FROM CircuitEntity c WHERE c.name = :name AND c.device.id = :ownerId", String.class)
                        .setParameter("ownerId", pointDto.getDevice().getId());
                break;
            case RACK:
                // Racks are scoped by the point's location, so a DTO with no location returns null
                // here.
                if (pointDto.getLocation() == null) {
                    return null;
                }
                query = em.createQuery("SELECT r.collection.id FROM RackEntity r WHERE r.name = :name AND r.location.id = :ownerId", String.class)
                        .setParameter("ownerId", pointDto.getLocation().getId());
                break;
            case TENANT:
                // Tenants and groups are matched by name alone, with no owner scope and no
                // :ownerId binding.
                query = em.createQuery("SELECT t.collection.id FROM TenantEntity t WHERE t.name = :name", String.class);
                break;
            case GROUP:
                query = em.createQuery("SELECT g.collection.id FROM GroupEntity g WHERE g.name = :name", String.class);
                break;
            case DEVICE:
            // The default branch sends any other parent type value down the device path.
            default:
                if (pointDto.getLocation() == null) {
                    return null;
                }
                query = em.createQuery("SELECT d.collection.id FROM DeviceEntity d WHERE d.name = :name AND d.location.id = :ownerId", String.class)
                        .setParameter("ownerId", pointDto.getLocation().getId());
                break;
        }
        // The name is bound after the switch because every branch's query uses :name, while the
        // branches that scope by owner bind :ownerId themselves. Example: parent type RACK,
        // location id L1 and entity name R2 return the collection id of rack R2 in location L1.
        List<String> ids = query.setParameter("name", entityName).getResultList();
        // If several owners match, only the first is kept, in no set order.
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Returns PointEntity as the class the HibernateDao base works with.
     */
    @Override
    protected Class getType() {
        return PointEntity.class;
    }
}
