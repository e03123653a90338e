package com.fendenex.environet.evo.ipcamera.svc;

import com.fendenex.common.util.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class manages IP camera connections and handles IP camera connection requests from subscribers.
 * </p>
 * 
 *
 */
public class IpCameraFeedManager {
	/**
	 * Maps IP camera feed URL's to managed <code>IpCameraFeed</code> objects.
	 */
	private static final Map<String, IpCameraFeed> FEED_MAP = new HashMap<String, IpCameraFeed>();
	
	/**
	 * Subscribes a subscriber to the passed in IP camera feed URL.
	 * 
	 * @param feedUrl
	 * @param subscriberId
	 */
	public static synchronized void subscribeToFeed(String feedUrl, int subscriberId) {
		// Every public method locks this class, so one lock covers all feeds and FEED_MAP, a plain
		// HashMap, is only touched under it.
		getFeed(feedUrl).subscribeToFeed(subscriberId);
	}
	
	/**
	 * Unsubscribes the passed in subscriber from the passed in IP camera feed URL.
	 * 
	 * @param feedUrl
	 * @param subscriberId
	 */
	public static synchronized void unsubscribeFromFeed(String feedUrl, int subscriberId) {
		IpCameraFeed feed = getFeed(feedUrl);
		
		feed.unsubscribeFromFeed(subscriberId);
		
		if (feed.isNoSubscribers()) {
			// Removing the empty feed means the next subscriber gets a new feed and a new
			// connection.
			FEED_MAP.remove(feedUrl);
		}
	}
	
	/**
	 * Returns the IP camera content settings.
	 * 
	 * @param feedUrl
	 * @return
	 */
	public static synchronized IpCameraFeed.IpCameraContentSettings getContentSettings(String feedUrl) {
		return getFeed(feedUrl).getContentSettings();
	}
	
	/**
	 * Returns feed packets for the passed in IP camera feed URL and subscriber ID.
	 * 
	 * @param feedUrl
	 * @param subscriberId
	 * @return
	 */
	public static synchronized List<IpCameraFeed.IpCameraFeedPacket> getFeedPackets(String feedUrl, int subscriberId) {
		return getFeed(feedUrl).getFeedPackets(subscriberId);
	}
	
	/**
	 * Returns the IP camera feed associated with the passed in URL.
	 * 
	 * @param feedUrl
	 * @return
	 */
	private static IpCameraFeed getFeed(String feedUrl) {
		if (!NetworkUtils.isValidURL(feedUrl)) {
			throw new RuntimeException("Invalid feed url: "+feedUrl);
		}
		
		// The URL string itself is the key, so two different strings for one camera give two
		// feeds. Any call, even an unsubscribe, creates and connects a feed for an unknown URL.
		if (!FEED_MAP.containsKey(feedUrl)) {
			FEED_MAP.put(feedUrl, new IpCameraFeed(feedUrl));
		}
		
		return FEED_MAP.get(feedUrl);
	}
}
