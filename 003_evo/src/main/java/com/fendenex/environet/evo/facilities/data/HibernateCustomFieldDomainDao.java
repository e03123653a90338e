/*
 * Returns the custom field domains of one CustomFieldDomainType through the caller's
 * EntityManager; getType binds the generic HibernateDao base to CustomFieldDomainEntity.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCustomFieldDomainDao extends HibernateDao<CustomFieldDomainEntity> {

    /**
     * Returns an empty list when no domain has the type; the enum is bound as a parameter, so the
     * query text stays the same.
     */
    public List<CustomFieldDomainEntity> findByType(CustomFieldDomainType domainType, EntityManager em) {
        return em.createQuery("SELECT d FROM CustomFieldDomainEntity d WHERE d.domainType = :domainType", CustomFieldDomainEntity.class)
                .setParameter("domainType", domainType)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return CustomFieldDomainEntity.class;
    }
}
