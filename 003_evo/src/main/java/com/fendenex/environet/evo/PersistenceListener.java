package com.fendenex.environet.evo;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.svc.JdbcService;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;

/**
 * A ServletContextListener which initializes the database.
 * 
 */
public class PersistenceListener implements ServletContextListener {

	/**
	 * Migrations run before Hibernate starts so the entity manager sees the upgraded schema.
	 */
	public void contextInitialized(ServletContextEvent sce) {
		
		// Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());

		// Upgrade Database
		upgradeDatabase();
		
		// Load Hibernate
		initHibernate();
	}

	public void contextDestroyed(ServletContextEvent sce) 
	{
		shutdownHibernate();
	}

	private void upgradeDatabase() {

		try {
			DataSource ds = JdbcService.getDbContext();
		    Flyway flyway = Flyway.configure().dataSource(ds).load();

			// Baseline and repair run on every start before migrate; a failure anywhere is only
			// logged and startup continues.
			flyway.baseline();
			flyway.repair();
		    // start the schema update process
			int numMigrationsApplied = flyway.migrate().migrationsExecuted;
			
			EvoLogger.info(numMigrationsApplied + " migrations applied to the database.");

		} catch (Exception e) {
			EvoLogger.severe("Error upgrading database", e);
		}
	}

	private void initHibernate() {
		PersistenceHelper.getEntityManagerFactory();
	}
	
	private void shutdownHibernate() {
		// Deregisters only the drivers loaded by this webapp's class loader, so drivers shared
		// with the container stay registered and the webapp class loader can be unloaded.
		PersistenceHelper.getEntityManagerFactory().close();
		
		// Deregister JDBC drivers loaded by this webapp to avoid leaking them after undeploy
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
		    Driver driver = drivers.nextElement();
		    if (driver.getClass().getClassLoader() == cl) {
		        try {
		        	EvoLogger.info("Deregistering JDBC driver " + driver);
		            DriverManager.deregisterDriver(driver);
		        } catch (SQLException ex) {
		        	EvoLogger.warning("Error deregistering JDBC driver " + driver, ex);
		        }
		    } else {
		        // driver was not registered by the webapp's ClassLoader and may be in use elsewhere
		    	EvoLogger.info("Not deregistering this JDBC driver as it does not belong to this webapp's ClassLoader: " + driver);
		    }
		}
	}
}
