package com.fendenex.environet.evo;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Holds the one EntityManagerFactory of the web app, built on first use from the "environet"
 * persistence unit (META-INF/persistence.xml) on the container's JNDI data source.
 */
public class PersistenceHelper {

	private static final String PERSISTENCE_UNIT_NAME = "environet";

	private static EntityManagerFactory entityManagerFactory;

	/**
	 * Synchronized so that concurrent first callers build one factory only; every later call
	 * returns that same instance.
	 */
	public static synchronized EntityManagerFactory getEntityManagerFactory() {
		if (entityManagerFactory == null) {
			entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME);
		}
		return entityManagerFactory;
	}
}
