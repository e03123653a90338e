/*
 * Finds alarm classes by name and checks that a name is free, comparing names ignoring case by
 * applying LOWER to both sides inside the query. Both lookups use the caller's EntityManager, so
 * they run in whatever transaction it has open. getType binds the generic HibernateDao base to
 * AlarmClassEntity.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateAlarmClassDao extends HibernateDao<AlarmClassEntity> {

    /**
     * The alarm class with this name, compared ignoring case; null when there is none.
     */
    public AlarmClassEntity findByName(String name, EntityManager em) {
        // setMaxResults(1) fetches at most one row; when several names differ only in case, the
        // query has no ORDER BY to decide which one is returned.
        List<AlarmClassEntity> alarmClasses = em.createQuery("SELECT a FROM AlarmClassEntity a WHERE LOWER(a.name) = LOWER(:name)", AlarmClassEntity.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();

        return alarmClasses.isEmpty() ? null : alarmClasses.get(0);
    }

    /**
     * True when another alarm class (any id but the one given) has this name, ignoring case.
     */
    public boolean isDuplicateName(String name, String id, EntityManager em) {
        Query query;
        // A null id, as for a class not yet saved, counts every match; otherwise the class's own
        // row is left out, so renaming "Fire" to "FIRE" on itself gives count 0.
        if (id == null) {
            query = em.createQuery("SELECT count(a) FROM AlarmClassEntity a WHERE LOWER(a.name) = LOWER(:name)");
        } else {
            query = em.createQuery("SELECT count(a) FROM AlarmClassEntity a WHERE LOWER(a.name) = LOWER(:name) AND a.id <> :id");
            query.setParameter("id", id);
        }
        query.setParameter("name", name);

        Long count = (Long) query.getSingleResult();
        // A null count is taken as no duplicate.
        return count != null && count > 0;
    }

    @Override
    protected Class getType() {
        return AlarmClassEntity.class;
    }
}
