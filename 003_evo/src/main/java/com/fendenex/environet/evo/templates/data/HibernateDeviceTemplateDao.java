/*
 * Looks up device template records through an EntityManager that the caller passes in, so each
 * lookup joins the caller's transaction. It adds a lookup by name to the generic HibernateDao
 * base, and getType names the entity class for that base.
 */
package com.fendenex.environet.evo.templates.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDeviceTemplateDao extends HibernateDao<DeviceTemplateEntity> {

    /**
     * The device template with this name; null when there is none.
     */
    public DeviceTemplateEntity findByName(String name, EntityManager em) {
        // setMaxResults(1) with getResultList gives an empty list instead of the exception
        // getSingleResult throws when no row matches. If several templates share the name, the
        // query has no ORDER BY, so which one is returned is not fixed.
        List<DeviceTemplateEntity> deviceTemplates = em.createQuery("SELECT d FROM DeviceTemplateEntity d WHERE d.name = :name", DeviceTemplateEntity.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();

        return deviceTemplates.isEmpty() ? null : deviceTemplates.get(0);
    }

    @Override
    protected Class getType() {
        return DeviceTemplateEntity.class;
    }
}
