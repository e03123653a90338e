package com.fendenex.environet.evo;

import com.fendenex.environet.evo.ipcamera.proxy.IpCameraProxy;
import com.fendenex.environet.evo.user.svc.UserService;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@WebListener
public class SessionListener implements HttpSessionListener {

	public SessionListener() {}

	public void sessionCreated(HttpSessionEvent se) {}
	
	public void sessionDestroyed(HttpSessionEvent se)  {
		
		// Every ended session stops the camera proxy, whichever user it belonged to.
		IpCameraProxy.stopIfOn();
		
		//TODO: figure out how to inject userService dependency properly to eliminate the need for this code:
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(se.getSession().getServletContext());
		UserService userService = applicationContext.getBean(UserService.class);
		userService.removeSessionFromMap(se.getSession());
	}
}
