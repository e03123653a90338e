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
		
		// An ended session stops its own camera streams.
		IpCameraProxy.stopIfOn(se.getSession().getId());
		
		//TODO: figure out how to inject userService dependency properly to eliminate the need for this code:
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(se.getSession().getServletContext());
		UserService userService = applicationContext.getBean(UserService.class);
		userService.removeSessionFromMap(se.getSession());
	}
}
