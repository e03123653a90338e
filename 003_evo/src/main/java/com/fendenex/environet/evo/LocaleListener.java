/*
 * Runs LocaleService.initialize when the web application starts and logs the chosen locale folder;
 * nothing is done at shutdown.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.logging.EvoLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LocaleListener implements ServletContextListener {
	
	public void contextInitialized(ServletContextEvent sce) {
		
		// Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
		// Initialize locale
		try {
			LocaleService.initialize();
		} catch (Exception e) {
			EvoLogger.severe(e.getMessage(), e);
			// After logging, the exception is thrown again so that it reaches the container and
			// start-up does not go on without locales.
			throw e;
		}
		EvoLogger.info("Locale dir is set to: " + LocaleService.getLocaleDir());
	}

	public void contextDestroyed(ServletContextEvent sce) {}
	
	
}
