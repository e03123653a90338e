package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for reportlets.
 */
@Repository
public class HibernateReportletDao extends HibernateDao<ReportletEntity> {

    /**
     * The ids of the given reportlets that a report container or a dashboard container holds.
     */
    public List<String> findUsedIds(List<String> reportletIds, EntityManager em) {
        // An id held by both a report container and a dashboard container appears twice in the
        // list, once from each query.
        List<String> used = em.createQuery("SELECT DISTINCT c.reportlet.id FROM ReportletContainerEntity c WHERE c.reportlet.id IN (:ids)", String.class)
                .setParameter("ids", reportletIds)
                .getResultList();
        used.addAll(em.createQuery("SELECT DISTINCT c.reportlet.id FROM DashboardItemContainerEntity c WHERE c.reportlet.id IN (:ids)", String.class)
                .setParameter("ids", reportletIds)
                .getResultList());
        return used;
    }

    /**
     * The user groupings in use, without nulls.
     */
    public List<String> getGroupNames(EntityManager em) {
        return em.createQuery("SELECT DISTINCT r.userGrouping FROM ReportletEntity r WHERE r.userGrouping IS NOT NULL", String.class)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return ReportletEntity.class;
    }

    @Override
    protected void initialize(ReportletEntity o) {
        // Lazy lists are loaded while the session is open, so the entity can be read after it
        // closes.
        if (o.getDataDefinitions() != null) {
            // Iterating the definitions loads that list. Only the two nested lists of each
            // definition need explicit initialization.
            for (ReportletEntity.DataDefinition dataDef : o.getDataDefinitions()) {
                Hibernate.initialize(dataDef.getCategoryIds());
                Hibernate.initialize(dataDef.getEntries());
            }
        }
    }
}
