/*
 * Looks up location entities by name with a JPQL query on an EntityManager the caller passes in,
 * and gives LocationEntity to the shared HibernateDao base as its type.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateLocationDao extends HibernateDao<LocationEntity> {

    /**
     * The location with this name; null when there is none.
     */
    public LocationEntity findByName(String name, EntityManager em) {
        // setMaxResults(1) limits the query to one row, so if several locations share a name,
        // which one comes back is up to the database, since there is no ORDER BY.
        List<LocationEntity> locations = em.createQuery("SELECT l FROM LocationEntity l WHERE l.name = :name", LocationEntity.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();

        return locations.isEmpty() ? null : locations.get(0);
    }

    /**
     * Returns LocationEntity as the class the HibernateDao base works with.
     */
    @Override
    protected Class getType() {
        return LocationEntity.class;
    }
}
