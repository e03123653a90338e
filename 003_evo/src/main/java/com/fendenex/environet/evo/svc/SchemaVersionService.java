/*
 * Reads and updates the single stored schema version through the DAO inside transaction callbacks.
 * The update reads, changes and writes the entity with the same entity manager, and reads are
 * synchronized on the service instance.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.data.HibernateSchemaVersionDao;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.SchemaVersionEntity;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SchemaVersionService {
    private final HibernateSchemaVersionDao hibernateSchemaVersionDao;


    public synchronized String getSchemaVersion() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            SchemaVersionEntity schemaVersionEntity = hibernateSchemaVersionDao.get(em);
            return schemaVersionEntity.getVersion();
        });
    }

    public void updateSchemaVersion(String newVersion) {
        HibernateTransactionManager.execute(em -> {
            SchemaVersionEntity schemaVersionEntity = hibernateSchemaVersionDao.get(em);
            schemaVersionEntity.setVersion(newVersion);
            hibernateSchemaVersionDao.update(schemaVersionEntity, em);
        });
    }
}
