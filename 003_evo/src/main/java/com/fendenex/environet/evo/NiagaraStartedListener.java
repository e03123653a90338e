package com.fendenex.environet.evo;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NiagaraStartedListener implements ServletContextListener
{
	/**
	 * Verifies Niagara Server is running and responding to requests.  Otherwise delays startup.
	 */
	public void contextInitialized(ServletContextEvent sce) 
	{
	    // Log startup
		EvoLogger.info("Initializing " + this.getClass().getName());
		
        final int SLEEP_AFTER_ERROR_MILLIS = 10000;
        final int RETRY_IF_UNRESPONSIVE_AFTER_MILLIS = 5000;

	    ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    	
		// Save application context statically for shared use from the login module, which is not spring managed
		EnvironetLoginModule.setApplicationContext(applicationContext);
		
		NiagaraClient niagaraClient = applicationContext.getBean(NiagaraClient.class);
		
        EvoLogger.info(String.format("Verifying Niagara server '%s' is running.", niagaraClient.getNiagaraServerUrl()));
        
		// Get Niagara Status or wait until started
		while(!niagaraClient.isRunning(RETRY_IF_UNRESPONSIVE_AFTER_MILLIS))
		{
	        EvoLogger.warning(String.format("Niagara server '%s' is not responding. Retrying in %d seconds.", niagaraClient.getNiagaraServerUrl(), SLEEP_AFTER_ERROR_MILLIS/1000 ));

            try { Thread.sleep(SLEEP_AFTER_ERROR_MILLIS); } 
            catch (InterruptedException ie) { EvoLogger.warning(String.format("'%s' interrupted.", this.getClass().getName())); break; }
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {}
}
