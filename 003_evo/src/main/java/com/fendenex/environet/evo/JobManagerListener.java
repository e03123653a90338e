package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.logging.EvoLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A ServletContextListener which initializes the Job Manager to handle jobs.
 */
public class JobManagerListener implements ServletContextListener{
	
	/**
	 * Needs the Spring web application context to be loaded first, since the initializer is looked
	 * up as a bean.
	 */
	public void contextInitialized(ServletContextEvent sce) {	
		
		// Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
		// Get the bean that initializes the job manager
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
		JobManagerInitializer jobManagerInitializer = applicationContext.getBean(JobManagerInitializer.class);
		jobManagerInitializer.initialize();
	}

	//On shutdown
	public void contextDestroyed(ServletContextEvent sce) {
		//Shuts down the job manager
		JobManager.getInstance().shutdown();
	}
}
