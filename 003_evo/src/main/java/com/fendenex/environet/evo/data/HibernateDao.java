/*
 * Generic base for reading and writing entities with String ids through JPA, running on Hibernate.
 * Subclasses supply the entity class through getType and may override two hooks: initialize, which
 * runs on each entity returned by find, findByIdList, findByIdNotInList and findById, and
 * beforeDelete, which runs just before removal. The JPQL queries are built from the entity class's
 * simple name. Each method works on the EntityManager the caller passes in, so the caller owns the
 * transaction and persistence context.
 */
package com.fendenex.environet.evo.data;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.MultiIdentifierLoadAccess;
import org.hibernate.Session;

public abstract class HibernateDao<T> {

    public boolean existsById(String id, EntityManager em){
        if(id == null)
            return false;

        // The entity name in the JPQL is getType().getSimpleName(), so the mapped entity name must
        // match the simple class name.
        Query query = em.createQuery("SELECT count(t) FROM " + getType().getSimpleName() + " t WHERE t.id = :id");
        query.setParameter("id", id);
        Long count = (Long)query.getSingleResult();

        // A single matching row gives a count of 1 and so true; no row gives 0 and so false.
        return count != null && count > 0;
    }

    public T create(T o, EntityManager em) {
        em.persist(o);
        return o;
    }

    public List<T> find(EntityManager em) {
        // The readOnly hint makes Hibernate skip dirty checking on these entities, so changes made
        // to the returned objects are not flushed on their own.
        List<T> oList = em.createQuery("Select t from " + getType().getSimpleName() + " t")
                     .setHint("org.hibernate.readOnly", true)
                     .getResultList();

        if(oList != null){
            for(T o: oList)
                initialize(o);
        }

        return oList;
    }

    public List<T> findByIdList(List<String> ids, EntityManager em){
        // A null or empty id list returns null, not an empty list.
        if(CollectionUtils.isEmpty(ids))
            return null;

        Session session = em.unwrap(Session.class);
        // This read-only default is set on the whole Session and is still in force after the
        // method returns.
        session.setDefaultReadOnly(true);
        MultiIdentifierLoadAccess<T> multiLoadAccess = session.byMultipleIds(getType());
        List<T> oList = multiLoadAccess.multiLoad(ids);

        if(oList != null){
            for(T o: oList)
                initialize(o);
        }
        return oList;
    }

    public List<T> findByIdNotInList(List<String> ids, EntityManager em){
        if(CollectionUtils.isEmpty(ids)){
            // With nothing to exclude, the result is every row, so this delegates to find.
            return find(em);
        }else {
            List<T> oList =  em.createQuery("SELECT t FROM " + getType().getSimpleName() + " t WHERE t.id NOT IN(:idList)")
                    .setParameter("idList", ids)
                    .setHint("org.hibernate.readOnly", true)
                    .getResultList();
            if(oList != null){
                for(T o: oList)
                    initialize(o);
            }
            return oList;
        }
    }

    public T findById(String id, EntityManager em) {
        if(id == null)
            return null;

        T o =  (T)em.find(getType(), id);

        if(o != null) {
            initialize(o);
        }

        return o;
    }

    public void update(T o, EntityManager em) {
        // merge copies the state onto a managed instance and leaves the argument detached; update
        // drops that managed copy, while updateAndReturn hands it back.
        em.merge(o);
    }

    public T updateAndReturn(T o, EntityManager em) {
        return em.merge(o);
    }

    public void delete(String id, EntityManager em) {
        if(id == null)
            return;

        // The entity is loaded first so that beforeDelete receives a managed instance; an unknown
        // id is silently ignored.
        T record = (T)em.find(getType(), id);

        if(record != null) {
            beforeDelete(record, em);
            em.remove(record);
        }
    }

    protected abstract Class getType();
    /**
     * Default no-op hook; subclasses can use it to load lazy state on each entity the find methods
     * return.
     */
    protected void initialize(T o) {}
    protected void beforeDelete(T o, EntityManager em) {}
}
