package com.fendenex.environet.evo.ipcamera.svc;

import com.fendenex.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * Streams a single IP camera feed, which is consumed by one or more subscribers.
 * </p>
 * <p>
 * Specifically, forms a queue of <code>IpCameraFeedPacket</code> for each subscriber.  When new data is read from the
 * IP camera stream, if any data is available a new <code>IpCameraFeedPacket</code> is created for the new data and
 * added to the back of each queue.  Each subscriber reads <code>IpCameraFeedPacket</code>'s off of their front of
 * their queue at their own individual rate.
 * </p>
 * 
 *
 */
public class IpCameraFeed {
	/**
	 * The URL used to retrieve the camera feed.
	 */
	private String feedUrl;
	
	/**
	 * Maps subscriber ID's to <code>IpCameraFeedPacket</code> queues; allows for packets to be shared between multiple subscribers.
	 */
	private Map<Integer, LinkedList<IpCameraFeedPacket>> feedPacketMap = new HashMap<Integer, LinkedList<IpCameraFeedPacket>>();
	
	/**
	 * The connection to the IP camera; may be null.
	 */
	private URLConnection connection;
	
	/**
	 * The input stream of data from the IP camera.
	 */
	private InputStream inputStream;
	
	/**
	 * Thread locking mechanism for retrieving feed data.
	 */
	private AtomicBoolean isReadingFromBuffer = new AtomicBoolean();
	
	/**
	 * Constructs a new IP camera feed.
	 * 
	 * @param feedUrl
	 */
	public IpCameraFeed(String feedUrl) {
		this.feedUrl = feedUrl;
		
		// Connecting in the constructor means a new feed for an unreachable camera throws, so the
		// manager never stores it.
		connectToIpCamera();
	}
	
	/**
	 * Adds a new subscriber to the feed.
	 * 
	 * @param subscriberId
	 */
	synchronized void subscribeToFeed(int subscriberId) {
		feedPacketMap.putIfAbsent(subscriberId, new LinkedList<IpCameraFeedPacket>());
	}
	
	/**
	 * Removes a subscriber from the feed, and possibly ends the data stream.
	 * 
	 * @param subscriberId
	 */
	synchronized void unsubscribeFromFeed(int subscriberId) {
		feedPacketMap.remove(subscriberId);
		
		if (isNoSubscribers()) {
			disconnectFromIpCamera();
		}
	}
	
	/**
	 * Returns true if there are no subscribers for which to provide contents.
	 * 
	 * @return
	 */
	synchronized boolean isNoSubscribers() {
		return feedPacketMap.isEmpty();
	}
	
	/**
	 * Returns the current IP camera content settings.
	 * 
	 * @return
	 */
	IpCameraContentSettings getContentSettings() {
		connectToIpCamera();
		
		// URLConnection reports -1 as the length when the camera sends none.
		return new IpCameraContentSettings(connection.getContentEncoding(), connection.getContentType(), connection.getContentLength());
	}
	
	/**
	 * Returns the latest list of feed packets for the passed in subscriber.
	 * 
	 * @param subscriberId
	 * @return
	 */
	List<IpCameraFeedPacket> getFeedPackets(int subscriberId) {
		// Only one thread reads from the camera at a time. Others skip the read and just drain
		// their own queue, which may give them null. The finally block clears the flag even when
		// the read throws.
		if (isReadingFromBuffer.compareAndSet(false, true)) {
			try {
				readPacketsFromCamera();
			} finally {
				isReadingFromBuffer.set(false);
			}
		}
		
		return getFeedPacketsForSubscriber(subscriberId);
	}
	
	/**
	 * Connects to the IP camera feed.
	 */
	private synchronized void connectToIpCamera() {
		// A disconnect sets connection to null, so a later call here opens a new connection.
		if (connection != null) {
			return;
		}
		
		try {
			URL url = new URL(feedUrl);
			String protocol = url.getProtocol();
			
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IllegalArgumentException("Unsupported feed protocol: "+protocol);
			}
			
			connection = url.openConnection();
			// Both timeouts are in milliseconds: 10 seconds each.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			String userInfo = url.getUserInfo();
			
			if (!StringUtils.isNullOrBlank(userInfo)) {
				// Basic credentials need "user:password", so a bare user name gets an empty
				// password, e.g. "cam" becomes "cam:". getBytes() uses the platform default
				// charset.
				if (!userInfo.contains(":")) {
					userInfo += ":";
				}
				
				connection.setRequestProperty("Authorization", "Basic "+Base64.encodeBase64String(userInfo.getBytes()));
			}
			
			inputStream = connection.getInputStream();
		} catch (Exception e) {
			// wrap any connection failure
			connection = null;
			throw new RuntimeException("Connection failed.", e);
		}
	}
	
	/**
	 * Disconnects from the IP camera feed.
	 */
	private void disconnectFromIpCamera() {
		isReadingFromBuffer.set(false);
		
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			// Close errors are ignored; the stream reference is cleared either way.
			inputStream = null;
		}
		
		connection = null;
	}
	
	/**
	 * Reads a packet of data either to the end of the buffer or the end of the stream.
	 */
	private void readPacketsFromCamera() {
		if (inputStream == null) {
			throw new RuntimeException("IP Camera input stream is null.");
		}
		
		int bufferSize = 2048;
		
		try {
			byte[] buffer = new byte[bufferSize];
			
			// One read per call, of at most 2048 bytes.
			int readCount = inputStream.read(buffer);
			
			// read returns -1 at end of stream. A result of 0 is treated the same way.
			if (readCount <= 0) {
				throw new IOException("No more data.");
			}
			
			addFeedPacketToSubscriberQueues(new IpCameraFeedPacket(buffer, readCount));
		} catch (IOException e) {
			// Subscribers stay registered after this disconnect. Their later reads fail with the
			// null-stream error until they unsubscribe.
			disconnectFromIpCamera();
			
			throw new RuntimeException("IP camera streaming interrupted.", e);
		}
	}
	
	/**
	 * Adds the passed in <code>IpCameraFeedPacket</code> to each subscriber's queue.
	 * 
	 * @param feedPacket
	 */
	private synchronized void addFeedPacketToSubscriberQueues(IpCameraFeedPacket feedPacket) {
		for (Map.Entry<Integer, LinkedList<IpCameraFeedPacket>> entry : feedPacketMap.entrySet()) {
			// Every queue gets the same packet object, so its byte array is shared by all
			// subscribers.
			entry.getValue().offer(feedPacket);
		}
	}
	
	/**
	 * Returns the queued feed packets for the passed in subscriber, or null if none are queued.
	 * 
	 * @param subscriberId
	 * @return
	 */
	private synchronized List<IpCameraFeedPacket> getFeedPacketsForSubscriber(int subscriberId) {
		List<IpCameraFeedPacket> feedPackets = null;
		
		// The ID must be subscribed; for an unknown ID the queue is null. An empty queue gives
		// null, not an empty list.
		LinkedList<IpCameraFeedPacket> feedPacketQueue = feedPacketMap.get(subscriberId);
		
		if (!feedPacketQueue.isEmpty()) {
			feedPackets = new ArrayList<IpCameraFeedPacket>();
			
			IpCameraFeedPacket feedPacket;
			while ((feedPacket = feedPacketQueue.poll()) != null) {
				feedPackets.add(feedPacket);
			}
		}
		
		return feedPackets;
	}
	
	/**
	 * <p>
	 * IP camera content settings.
	 * </p>
	 * 
	 *
	 */
	public static class IpCameraContentSettings {
		private String contentEncoding;
		private String contentType;
		private int contentLength;
		
		public IpCameraContentSettings(String contentEncoding, String contentType, int contentLength) {
			this.contentEncoding = contentEncoding;
			this.contentType = contentType;
			this.contentLength = contentLength;
		}
		
		public String getContentEncoding() {
			return contentEncoding;
		}
		
		public String getContentType() {
			return contentType;
		}
		
		public int getContentLength() {
			return contentLength;
		}
	}
	
	/**
	 * <p>
	 * A feed packet, holding a chunk of data read from the input stream.
	 * </p>
	 * 
	 *
	 */
	public static class IpCameraFeedPacket {
		/**
		 * Used to generate packet ID's.
		 */
		private static final AtomicLong idGenerator = new AtomicLong();
		
		/**
		 * The packet ID; identifies a given packet in the packet stream.
		 */
		private long packetId;
		
		/**
		 * The read in bytes of data.
		 */
		private byte[] byteArray;
		
		public IpCameraFeedPacket(byte[] byteArray, int length) {
			// The copy trims the buffer to the bytes read, e.g. 700 of 2048 gives a 700-byte
			// array.
			this.byteArray = Arrays.copyOf(byteArray, length);
			
			// The generator is static, so IDs rise across all feeds, not per feed.
			this.packetId = idGenerator.getAndIncrement();
		}
		
		public long getPacketId() {
			return packetId;
		}
		
		public byte[] getByteArray() {
			return byteArray;
		}
	}
}
