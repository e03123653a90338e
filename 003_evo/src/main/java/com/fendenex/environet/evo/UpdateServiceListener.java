/*
 * Reads the application version from the WAR manifest at start-up, keeps it in a static field and
 * passes it to UpdateService.performUpdates. If the manifest cannot be read, the version stays
 * null and the updates still run with null.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.svc.UpdateService;

import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class UpdateServiceListener implements ServletContextListener {
	
	/**
	 * Set once in contextInitialized and read from elsewhere as a static; it is null until then or
	 * if the manifest has no version.
	 */
	public static String CURRENT_VERSION;
	
	public void contextInitialized(ServletContextEvent sce) {
		
		//Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
		// Get and set the current version of the app as a static variable
		CURRENT_VERSION = getCurrentVersion(sce);
		
		// Perform automated updates
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
		UpdateService updateService = applicationContext.getBean(UpdateService.class);
		// The version is passed before any other work, so updates run during start-up inside this
		// listener call.
		updateService.performUpdates(CURRENT_VERSION);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {}
	
	private String getCurrentVersion(ServletContextEvent sce) {
		
		String currentVersion = null;
		
		try {
			ServletContext application = sce.getServletContext();
		    InputStream inputStream = application.getResourceAsStream("/META-INF/MANIFEST.MF");
		    Manifest manifest = new Manifest(inputStream);	    
		    // The version comes from the "Implementation-Version" main attribute; if that
		    // attribute is missing, getValue returns null.
		    currentVersion = manifest.getMainAttributes().getValue("Implementation-Version");
		    
		} catch (Exception e) {
			// A missing manifest or a read error is only logged, so start-up goes on with a null
			// version.
			EvoLogger.severe("Failed to get manifest.", e);
		}
		
		return currentVersion;
	}
}
