/*
 * Runs JPA queries on group entities, each through the EntityManager the caller passes in, so
 * everything a method loads stays managed in that caller's persistence context. getAllGroups and
 * loadRootGroupTree execute queries only to fill that context ahead of later reads. The exists
 * methods reduce a count query to a boolean. The root lookups treat a group with no parent as a
 * root.
 */
package com.fendenex.environet.evo.groups.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateGroupDao extends HibernateDao<GroupEntity> {

    public List<GroupEntity> getAllGroups(EntityManager entityManager) {
        // These three results are discarded; the entities they return stay managed in this
        // EntityManager, so the find call below runs against a context that already holds them.
        entityManager.createNamedQuery("loadContacts").getResultList();
        entityManager.createNamedQuery("loadLocations").getResultList();

        entityManager.createNamedQuery("loadAllGroups").getResultList();
        return find(entityManager);
    }

    public void loadRootGroupTree(final String rootGroupId, final EntityManager entityManager) {
        // Returns nothing: its only effect is that the root and every group whose rootGroup is
        // that root, with their child lists, become managed in the given EntityManager.
        entityManager.createNamedQuery("loadGroupsWithRootId").setParameter("rootGroupId", rootGroupId).getResultList();
    }

    public boolean existsRootByName(final String rootName, final EntityManager entityManager) {
        // The LEFT JOIN keeps groups without a parent, and p IS NULL keeps only those, so a
        // same-named child group does not count.
        Query query = entityManager.createQuery("SELECT count(g) FROM GroupEntity g LEFT JOIN g.parentGroup p WHERE g.name = :name AND p IS NULL");
        query.setParameter("name", rootName);

        Long count = (Long) query.getSingleResult();

        return count != null && count > 0;
    }

    public boolean existsGroupByNameInParent(final String name, final String parentId, final EntityManager entityManager) {
        // A group with no parent has a null p, so p.id never equals parentId and root groups are
        // not matched here.
        Query query = entityManager.createQuery("SELECT count(g) FROM GroupEntity g LEFT JOIN g.parentGroup p WHERE g.name = :name AND p.id = :parentId");
        query.setParameter("name", name);
        query.setParameter("parentId", parentId);

        Long count = (Long) query.getSingleResult();
        return count != null && count > 0;
    }

    public boolean existsGroupInRootTree(final String id, final String rootGroupId, final EntityManager entityManager) {
        // The OR makes the root itself part of its own tree: with id and rootGroupId both equal to
        // a root's id, the count is 1 even though that root's rootGroup may be null.
        Query query = entityManager.createQuery("SELECT count(g) FROM GroupEntity g LEFT JOIN g.rootGroup r WHERE g.id = :id AND (r.id = :rootGroupId OR g.id = :rootGroupId)");
        query.setParameter("id", id);
        query.setParameter("rootGroupId", rootGroupId);

        Long count = (Long) query.getSingleResult();
        return count != null && count > 0;
    }

    public List<GroupEntity> findByLocation(final String locationId, final EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT g FROM GroupEntity g JOIN g.location l WHERE l.id = :locationId");
        query.setParameter("locationId", locationId);

        return query.getResultList();
    }

    public GroupEntity findDefaultRootGroup(final EntityManager entityManager) {
        GroupEntity defaultRootGroupEntity = null;

        Query query = entityManager.createQuery("SELECT g FROM GroupEntity g WHERE g.defaultRootGroup = true");

        try {
            // Returns null when no group is flagged; if more than one is flagged, getSingleResult
            // throws NonUniqueResultException, which is not caught here.
            defaultRootGroupEntity = (GroupEntity) query.getSingleResult();
        } catch (NoResultException e) {
        }

        return defaultRootGroupEntity;
    }

    public GroupEntity findFirstRootGroup(final EntityManager entityManager) {
        GroupEntity firstRootGroupEntity = null;

        Query query = entityManager.createQuery("SELECT g FROM GroupEntity g LEFT JOIN g.parentGroup p WHERE p IS NULL AND g.id != 'multiserver'  ORDER BY g.rootGroupOrder");
        // Limiting to one row lets getSingleResult return the lowest rootGroupOrder root instead
        // of throwing when several roots exist; no root gives null.
        query.setMaxResults(1);

        try {
            firstRootGroupEntity = (GroupEntity) query.getSingleResult();
        } catch (NoResultException e) {
        }

        return firstRootGroupEntity;
    }

    public List<GroupEntity> findRootGroups(final EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT g FROM GroupEntity g LEFT JOIN g.parentGroup p WHERE p IS NULL");

        return query.getResultList();
    }

    public List<GroupEntity> findAndLoadDevices(final EntityManager entityManager) {
        // DISTINCT folds the one-row-per-device join back to one group each, and LEFT keeps groups
        // that have no devices.
        Query query = entityManager.createQuery("SELECT DISTINCT g FROM GroupEntity g LEFT JOIN FETCH g.devices");

        return query.getResultList();
    }

    public List<GroupEntity> findAndLoadRacks(final EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT DISTINCT g FROM GroupEntity g LEFT JOIN FETCH g.racks");

        return query.getResultList();
    }

    @Override
    protected Class getType() {
        return GroupEntity.class;
    }
}
