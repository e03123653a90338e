package com.fendenex.environet.evo.dashboards.data;

import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardEntity;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardItemContainerEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;
import lombok.Generated;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"unchecked", "unused"})
@AllArgsConstructor(onConstructor_ = @Generated)
public class HibernateDashboardDao extends HibernateDao<DashboardEntity> {

    private final HibernateReportletDao hibernateReportletDao;

    @Override
    protected Class getType() {
        return DashboardEntity.class;
    }

    @Override
    protected void beforeDelete(DashboardEntity entity, EntityManager em) {

        // Iterate through each item container and delete the child reportlet, if present.
        if (CollectionUtils.isNotEmpty(entity.getDashboardItemContainers())) {
            for (DashboardItemContainerEntity containerEntity : entity.getDashboardItemContainers()) {
                if (containerEntity.getReportlet() != null) {
                    hibernateReportletDao.delete(containerEntity.getReportlet().getId(), em);
                }
            }
        }
    }
}
