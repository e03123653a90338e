/*
 * Looks up contacts by name with JPQL on an EntityManager the caller supplies, on top of the
 * generic DAO base typed to ContactEntity.
 */
package com.fendenex.environet.evo.contacts.data;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateContactDao extends HibernateDao<ContactEntity> {

    /**
     * The contact with this name; null when there is none.
     */
    public ContactEntity findByName(String name, EntityManager em) {
        // Names are not assumed unique, so at most one row is fetched; with duplicates, which one
        // comes back is not fixed, because the query has no ordering.
        List<ContactEntity> contacts = em.createQuery("SELECT c FROM ContactEntity c WHERE c.name = :name", ContactEntity.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();

        return contacts.isEmpty() ? null : contacts.get(0);
    }

    @Override
    protected Class getType() {
        return ContactEntity.class;
    }
}
