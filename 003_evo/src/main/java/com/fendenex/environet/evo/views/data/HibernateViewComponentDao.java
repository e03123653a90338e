/*
 * Reads and deletes view component rows through an EntityManager the caller passes in, so the
 * caller owns the persistence context and the transaction that the bulk statements need. Lookups
 * use JPQL with Hibernate's read-only hint, so changes to the returned entities are not flushed.
 * Deletes run as bulk JPQL or native SQL, which bypass the persistence context.
 * deleteIfExistInViews chains a lookup, the deletes, group pruning and position renumbering.
 */
package com.fendenex.environet.evo.views.data;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.views.data.entity.ViewComponentEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateViewComponentDao {


    /**
     * Returns the first match, or null when there is none; with no ORDER BY, the database decides
     * which row comes first when several match.
     */
    public ViewComponentEntity getByDataCategoryId(String objectId, EntityManager entityManager) {
        ViewComponentEntity viewComponent = null;
        Query query = entityManager.createQuery("SELECT vc FROM ViewComponentEntity vc WHERE vc.dataCategoryId = :objectId")
                .setHint("org.hibernate.readOnly", true).setParameter("objectId", objectId);

        List result = query.getResultList();
        if (!result.isEmpty()) {
            viewComponent = (ViewComponentEntity) result.get(0);
        }

        return viewComponent;
    }

    public List<ViewComponentEntity> getByDataCategory(DataSetQuery.Category category, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT vc FROM ViewComponentEntity vc WHERE vc.dataCategory = :category")
                .setHint("org.hibernate.readOnly", true).setParameter("category", category);

        return query.getResultList();
    }


    public void deleteByDataCategoryId(String dataCategoryId, EntityManager entityManager) {
        String queryString = "delete from ViewComponentEntity as vc where vc.dataCategoryId = :dataCategoryId";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("dataCategoryId", dataCategoryId);
        query.executeUpdate();
    }

    /**
     * The given value is compared against hyperlinkUrl, so this removes components linking to it
     * rather than those bound to it.
     */
    public void deleteByHyperlinkUrl(String dataCategoryId, EntityManager entityManager) {
        String queryString = "delete from ViewComponentEntity as vc where vc.hyperlinkUrl = :dataCategoryId";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("dataCategoryId", dataCategoryId);
        query.executeUpdate();
    }

    public void deleteOrphanLayerGroups(EntityManager entityManager) {
        // A GROUP row is removed only when no row names it as group_id and no view row points at
        // it through view_component_id.
        Query query = entityManager.createNativeQuery("DELETE FROM view_component WHERE id IN (SELECT id FROM view_component AS vc WHERE vc.componentType='GROUP' and NOT EXISTS (SELECT group_id FROM view_component WHERE group_id=vc.id) and NOT EXISTS (SELECT id FROM `view` WHERE view_component_id=vc.id))");
        query.executeUpdate();
    }

    /**
     * Only when a component is bound to objectId does it also remove components whose hyperlinkUrl
     * equals objectId, then prune groups and renumber pos. If only hyperlinks match, nothing is
     * deleted.
     */
    public void deleteIfExistInViews(String objectId, EntityManager em) {
        ViewComponentEntity viewComponent = this.getByDataCategoryId(objectId, em);
        if (viewComponent != null) {
            this.deleteByDataCategoryId(objectId, em);
            this.deleteByHyperlinkUrl(objectId, em);
            // Pruning runs after both deletes so that groups emptied by them count as orphans; the
            // renumbering then turns remaining positions 0, 2, 3 in one group into 0, 1, 2.
            this.deleteOrphanLayerGroups(em);
            // The bulk deletes bypass the ordered groupMembers lists, so the gaps they leave in pos are closed
            em.createNativeQuery("UPDATE view_component AS vc JOIN (SELECT id, ROW_NUMBER() OVER (PARTITION BY group_id ORDER BY pos) - 1 AS newPos FROM view_component WHERE group_id IS NOT NULL) AS r ON r.id = vc.id SET vc.pos = r.newPos WHERE vc.pos <> r.newPos").executeUpdate();
        }
    }
}
