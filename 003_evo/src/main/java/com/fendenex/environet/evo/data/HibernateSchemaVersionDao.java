package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.data.entity.SchemaVersionEntity;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateSchemaVersionDao extends HibernateDao<SchemaVersionEntity> {

    /**
     * The single schema version row, or null when the table has none.
     */
    public SchemaVersionEntity get(EntityManager em) {
        // The table is keyed by the fixed id SchemaVersionEntity.ID, so a find by that id reads
        // the one row.
        return em.find(SchemaVersionEntity.class, SchemaVersionEntity.ID);
    }

    @Override
    protected Class getType() {
        return SchemaVersionEntity.class;
    }
}
