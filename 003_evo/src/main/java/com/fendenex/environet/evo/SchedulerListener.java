/*
 * Starts the scheduler when the web application starts and stops it when the application shuts
 * down. The Spring context must already exist when this runs, because the SchedulerInitializer
 * bean is looked up from it; at shutdown the Scheduler singleton is stopped directly.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A ServletContextListener which initializes the scheduler.
 */
public class SchedulerListener implements ServletContextListener{
	
	public void contextInitialized(ServletContextEvent sce) {	
		
		// Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
		// Get the bean that initializes the scheduler
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
		// getWebApplicationContext returns null when no Spring context is attached, so this
		// listener must run after Spring's context loader.
		SchedulerInitializer schedulerInitializer = applicationContext.getBean(SchedulerInitializer.class);
		schedulerInitializer.initialize();
	}

	//On shutdown
	public void contextDestroyed(ServletContextEvent sce) 
	{
		//Shuts down the scheduler
		Scheduler.getInstance().shutdown();
	}
}
