/*
 * Reads and changes the configuration row through an EntityManager passed in by the caller;
 * getType binds the inherited HibernateDao operations to ConfigurationEntity.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Data access for the single configuration row (id 1).
 */
@Repository
public class HibernateConfigurationDao extends HibernateDao<ConfigurationEntity> {

    private static final long CONFIGURATION_ID = 1L;

    /**
     * The configuration row, or null when the table has none.
     */
    public ConfigurationEntity get(EntityManager em) {
        return em.find(ConfigurationEntity.class, CONFIGURATION_ID);
    }

    /**
     * Expects the row to exist: get returns null for an empty table, and the setter call on it
     * then throws a NullPointerException.
     */
    public void updateNiagaraMaxMemory(int niagaraMaxAllocatedMemory, EntityManager em) {
        ConfigurationEntity configurationEntity = get(em);
        configurationEntity.setNiagaraMaxAllocatedMemory(niagaraMaxAllocatedMemory);
        // merge hands the changed row to the caller's persistence context.
        em.merge(configurationEntity);
    }

    @Override
    protected Class getType() {
        return ConfigurationEntity.class;
    }
}
