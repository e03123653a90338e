package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateTenantDao extends HibernateDao<TenantEntity> {

    /**
     * The tenant with this name; null when there is none.
     */
    public TenantEntity findByName(String name, EntityManager em) {
        // Only one row is fetched, and the query has no ORDER BY, so with repeated names which
        // tenant comes back is not fixed.
        List<TenantEntity> tenants = em.createQuery("SELECT t FROM TenantEntity t WHERE t.name = :name", TenantEntity.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();

        return tenants.isEmpty() ? null : tenants.get(0);
    }

    /**
     * The tenant with this tenant id (the customer's own identifier); null when there is none.
     */
    public TenantEntity findByTenantId(String tenantId, EntityManager em) {
        // Same single-row lookup, keyed on the tenant id rather than the name.
        List<TenantEntity> tenants = em.createQuery("SELECT t FROM TenantEntity t WHERE t.tenantId = :tenantId", TenantEntity.class)
                .setParameter("tenantId", tenantId)
                .setMaxResults(1)
                .getResultList();

        return tenants.isEmpty() ? null : tenants.get(0);
    }

    /**
     * Names of the tenants with a circuit on a device or in a rack at the location.
     */
    public List<String> findNamesByLocation(String locationId, EntityManager em) {
        // The LEFT JOINs let a circuit match through its device's location or its rack's location
        // when the other link is null. DISTINCT lists a tenant once however many circuits it has
        // there. The result is empty when nothing matches.
        return em.createQuery("SELECT DISTINCT t.name FROM CircuitEntity c JOIN c.tenant t "
                        + "LEFT JOIN c.device d LEFT JOIN d.location dl LEFT JOIN c.rack r LEFT JOIN r.location rl "
                        + "WHERE dl.id = :locationId OR rl.id = :locationId ORDER BY t.name", String.class)
                .setParameter("locationId", locationId)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return TenantEntity.class;
    }
}
