package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;

/**
 * The common part of the IMDG managers: the station runs the Hazelcast member
 * (ImdgServerManager) and the web app a client (ImdgClientManager), both with the same group name,
 * server host and server port. These are read from the system properties environet.imdg.group,
 * environet.imdg.host and environet.imdg.port, and default to a group "environet" on the loopback
 * address, port 5701.
 */
public abstract class ImdgManager {

	public static final String GROUP_NAME_PROPERTY = "environet.imdg.group";
	public static final String SERVER_HOST_PROPERTY = "environet.imdg.host";
	public static final String SERVER_PORT_PROPERTY = "environet.imdg.port";

	private static final String DEFAULT_GROUP_NAME = "environet";
	private static final String DEFAULT_SERVER_HOST = "127.0.0.1";
	/**
	 * 5701 is the Hazelcast default member port, so client and member agree without any settings.
	 */
	private static final int DEFAULT_SERVER_PORT = 5701;

	/** The running member or client; null while shut down. */
	protected HazelcastInstance hazelcastInstance;

	/** Restarts the instance when it shuts down unexpectedly. */
	protected ImdgRestartListener restartListener;

	/**
	 * Starts the member or client unless it is already running.
	 */
	public abstract void startup();

	/**
	 * Shuts the instance down on purpose, so the restart listener lets it stay down, and forgets
	 * it so that a later startup makes a new one.
	 */
	public synchronized void shutdown() {
		if (restartListener != null) {
			// Set before the instance goes down, so the listener sees the shutdown as intended and
			// does not restart it.
			restartListener.setAllowShutdown(true);
		}
		if (hazelcastInstance != null) {
			try {
				hazelcastInstance.shutdown();
			} finally {
				// Cleared in finally so that even a failed shutdown leaves startup free to build a
				// new instance and listener.
				hazelcastInstance = null;
				restartListener = null;
			}
		}
	}

	public String getImdgGroupName() {
		// Read on every call, so a changed system property takes effect at the next startup.
		return System.getProperty(GROUP_NAME_PROPERTY, DEFAULT_GROUP_NAME);
	}

	public String getServerHost() {
		return System.getProperty(SERVER_HOST_PROPERTY, DEFAULT_SERVER_HOST);
	}

	public int getServerPort() {
		// Integer.getInteger also falls back to 5701 when the property is not a valid integer.
		return Integer.getInteger(SERVER_PORT_PROPERTY, DEFAULT_SERVER_PORT);
	}
}
