package com.fendenex.environet.evo.ipcamera.proxy;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.ipcamera.svc.IpCameraFeed;
import com.fendenex.environet.evo.ipcamera.svc.IpCameraFeedManager;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.validator.constraints.URL;

/**
 * <p>
 * This servlet streams the content provided by an IP camera (via an HTTP URL) to the client.
 * </p>
 * 
 *
 */
@WebServlet("/ip-camera-proxy")
@ServletSecurity(@HttpConstraint(rolesAllowed = { "EnvironetUser" }))
public class IpCameraProxy extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Ids of the sessions whose streams run; an id is removed by {@link #stopIfOn(String)}.
	 */
	private static final Set<String> runningSessions = ConcurrentHashMap.newKeySet();
	
	/**
	 * Stops the session's IP camera streaming if started.
	 */
	public static void stopIfOn(String sessionId) {
		runningSessions.remove(sessionId);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String feedUrl = StringUtils.sanitizeHtmlInput(getFeedUrl(request));
			
			streamIpCamera(feedUrl, request.hashCode(), request.getSession().getId(), response);
		} catch (Exception e) {
			EvoLogger.warning(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Streams the IP camera content to the client.
	 * 
	 * @param feedUrl
	 * @param subscriberId
	 * @param sessionId
	 * @param response
	 */
	private void streamIpCamera(@URL String feedUrl, int subscriberId, String sessionId, HttpServletResponse response) {
		IpCameraFeedManager.subscribeToFeed(feedUrl, subscriberId);
		
		IpCameraFeed.IpCameraContentSettings feedSettings = IpCameraFeedManager.getContentSettings(feedUrl);
		
		response.setContentType(feedSettings.getContentType());
		response.setCharacterEncoding(feedSettings.getContentEncoding());
		response.setContentLength(feedSettings.getContentLength());
		
		int feedPacketNullCount = 0;
		runningSessions.add(sessionId);
		
		// retrieve packets from the feed, up to 5 retries when packets are unavailable
		while (runningSessions.contains(sessionId)) {
			List<IpCameraFeed.IpCameraFeedPacket> feedPackets = IpCameraFeedManager.getFeedPackets(feedUrl, subscriberId);
			
			if (feedPackets != null && !feedPackets.isEmpty()) {
				for (IpCameraFeed.IpCameraFeedPacket feedPacket : feedPackets) {
					try {
						response.getOutputStream().write(feedPacket.getByteArray());
					} catch (Exception e) {
						IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
						throw new RuntimeException("Could not write to output stream.", e);
					}
				}
			} else {
				feedPacketNullCount++;
				
				if (feedPacketNullCount > 5) {
					IpCameraFeedManager.unsubscribeFromFeed(feedUrl, subscriberId);
					throw new RuntimeException("IP camera streaming interrupted.");
				}
			}
		}
	}
	
	/**
	 * Returns the feed URL as passed via the query string.
	 * 
	 * @param request
	 * @return
	 */
	private String getFeedUrl(HttpServletRequest request) {
		return request.getQueryString().replace("feedUrl=", "");
	}
}
