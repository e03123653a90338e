/*
 * Looks up the one view set row linked to a group with a JPQL query on the caller's EntityManager,
 * and overrides getType to name GroupViewSetEntity as the entity type.
 */
package com.fendenex.environet.evo.groups.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateGroupViewSetDao extends HibernateDao<GroupViewSetEntity> {

    /**
     * Returns the view set row of the group, or null when the group has none yet.
     */
    public GroupViewSetEntity findByGroupId(String groupId, EntityManager entityManager) {
        List<GroupViewSetEntity> result = entityManager
                .createQuery("SELECT gvs FROM GroupViewSetEntity gvs WHERE gvs.group.id = :groupId", GroupViewSetEntity.class)
                .setParameter("groupId", groupId)
                .getResultList();
        // getResultList is used instead of getSingleResult so that no row gives an empty list
        // rather than an exception. group_id is unique in the table, so there is at most one row.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    protected Class getType() {
        return GroupViewSetEntity.class;
    }
}
