/*
 * Specialises HibernateDao for archived reports: getType names the entity class, and beforeDelete
 * removes the rendered file that belongs to an entity being deleted.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.entity.ArchivedReportEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for archived reports. Deleting one also deletes its file.
 */
@Repository
public class HibernateArchivedReportDao extends HibernateDao<ArchivedReportEntity> {

    @Override
    protected Class getType() {
        return ArchivedReportEntity.class;
    }

    @Override
    protected void beforeDelete(ArchivedReportEntity entity, EntityManager em) {
        // A report without a file path has nothing in the file store, so no file is deleted for
        // it.
        if (entity.getFilePath() != null) {
            FileStore.deleteFile(entity.getFilePath());
        }
    }
}
