package com.fendenex.environet.evo.imdg;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The station's side of the IMDG: a Hazelcast member, started by the EnvironetService, that holds
 * the distributed maps of ImdgService. The web app's ImdgClientManager connects to it with the same
 * group name, host and port.
 */
public class ImdgServerManager extends ImdgManager {
	/**
	 * Built eagerly when the class loads, so getInstance never creates a second manager.
	 */
	private static final ImdgServerManager instance = new ImdgServerManager();
	
	private ImdgServerManager() {
		//Exists only to prevent multiple instances
	}
	
	public static synchronized ImdgServerManager getInstance() {
		return instance;
	}
	
	@Override
	public synchronized void startup() {
		// Only the first call builds a member; later calls return at once until shutdown has
		// cleared hazelcastInstance.
		if (hazelcastInstance == null) {
			Config config = new Config();
			config.setClusterName(this.getImdgGroupName());
			
			// The member listens on exactly the host and port the clients are given, and forms a
			// cluster of its own: no other port is tried and no other member is looked for.
			NetworkConfig networkConfig = config.getNetworkConfig();
			networkConfig.setPort(this.getServerPort());
			networkConfig.setPortAutoIncrement(false);
			networkConfig.getInterfaces().setEnabled(true).addInterface(getServerAddress());
			// Stops Hazelcast from binding every interface, so only the address added above is
			// listened on.
			config.setProperty("hazelcast.socket.bind.any", "false");
			JoinConfig joinConfig = networkConfig.getJoin();
			joinConfig.getMulticastConfig().setEnabled(false);
			joinConfig.getTcpIpConfig().setEnabled(false);
			joinConfig.getAutoDetectionConfig().setEnabled(false);
			config.getMetricsConfig().setEnabled(false);
			
			// If this throws, hazelcastInstance stays null and no listener is registered, so a
			// later startup tries again.
			hazelcastInstance = Hazelcast.newHazelcastInstance(config);
			
			// Registered so an unexpected SHUTDOWN triggers a restart of this manager.
			restartListener = new ImdgRestartListener(this);
			hazelcastInstance.getLifecycleService().addLifecycleListener(restartListener);
			
			//Make sure ImdgService works on the member's maps
			ImdgService.getInstance();
			// This must come after the member exists, because the service is handed this member's
			// instance.
			ImdgService.initialize(hazelcastInstance);
		}
	}
	
	/**
	 * The IP address of the server host setting, which may be a name such as "localhost", since
	 * the member is bound by address.
	 */
	private String getServerAddress() {
		try {
			// A literal IP comes back as it is. A name such as localhost is resolved again at each
			// startup.
			return InetAddress.getByName(this.getServerHost()).getHostAddress();
		} catch (UnknownHostException e) {
			// Startup fails instead of binding to some address other than the configured host.
			throw new IllegalStateException("Unknown IMDG server host: " + this.getServerHost(), e);
		}
	}
}
