/*
 * Reads report data through JPA. Two queries return the distinct user groupings and all report
 * schedules, with null rows dropped. Two overrides of HibernateDao hooks name the entity type and
 * force loading of a report's lazy collections. Both query methods use the caller's EntityManager,
 * so they run in whatever persistence context the caller has open.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity.ReportSchedule;
import com.fendenex.environet.evo.analytics.data.entity.ReportletContainerEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for reports.
 */
@Repository
public class HibernateReportDao extends HibernateDao<ReportEntity> {

    public List<String> getGroupNames(EntityManager entityManager){

        List<String> groups = new ArrayList<>();
        // DISTINCT removes repeated groupings, but a null grouping can still come back once, so
        // the loop drops it; for example, A, A, null, B yields A and B.
        Query query = entityManager.createQuery("SELECT DISTINCT report.userGrouping FROM ReportEntity report");
        List<String> names = query.getResultList();
        if(names!=null){
            for (String name : names) {
                if(name!=null){
                    groups.add(name);
                }
            }
        }
        return groups;
    }

    public List<ReportSchedule> getSchedules (EntityManager entityManager){
        List<ReportSchedule> schedules = new ArrayList<>();
        // Selects every ReportSchedule row, keeping all non-null elements.
        Query query = entityManager.createQuery("SELECT s FROM ReportSchedule s");
        List<ReportSchedule> found = query.getResultList();
        if (found != null) {
            for (ReportSchedule schedule : found) {
                if (schedule != null) {
                    schedules.add(schedule);
                }
            }
        }
        return schedules;
    }

    @Override
    protected Class getType() {
        return ReportEntity.class;
    }

    @Override
    protected void initialize(ReportEntity o) {
        // Hibernate.initialize loads the lazy schedules here, and below each data definition's
        // category ids and entries, so they stay readable after the loading persistence context
        // closes.
        Hibernate.initialize(o.getSchedules());
        List<ReportletContainerEntity> reportletContainers = o.getReportletContainers();
        for (ReportletContainerEntity reportletContainer : reportletContainers) {
            ReportletEntity reportlet = reportletContainer.getReportlet();
            // Containers without a reportlet have no data definitions to load, so they are
            // skipped.
            if (reportlet != null) {
                List<ReportletEntity.DataDefinition> dataDefs = reportlet.getDataDefinitions();
                for (ReportletEntity.DataDefinition dataDef : dataDefs) {
                    Hibernate.initialize(dataDef.getCategoryIds());
                    Hibernate.initialize(dataDef.getEntries());
                }
            }
        }
    }
}
