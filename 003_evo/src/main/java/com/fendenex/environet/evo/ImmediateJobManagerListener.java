package com.fendenex.environet.evo;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManagerInitializer;
import com.fendenex.environet.evo.logging.EvoLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A ServletContextListener which initializes the Immediate Job Manager to handle immediate jobs.
 */
public class ImmediateJobManagerListener implements ServletContextListener{
	
	/**
	 * Requires the Spring web application context to be up already; getBean fails if the
	 * initializer bean is missing.
	 */
	public void contextInitialized(ServletContextEvent sce) {	
		
		// Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
		// Get the bean that initializes the immediate job manager
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
		ImmediateJobManagerInitializer immediateJobManagerInitializer = applicationContext.getBean(ImmediateJobManagerInitializer.class);
		immediateJobManagerInitializer.initialize();
	}

	//On shutdown
	public void contextDestroyed(ServletContextEvent sce) {
		//Shuts down the immediate job manager
		ImmediateJobManager.getInstance().shutdown();
	}
}
