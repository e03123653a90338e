package com.fendenex.environet.evo.imdg;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientConnectionStrategyConfig;

public class ImdgClientManager extends ImdgManager {
	private static final ImdgClientManager instance = new ImdgClientManager();
	
	private ImdgClientManager() {
		//Exists only to prevent multiple instances
	}
	
	public static synchronized ImdgClientManager getInstance() {
		return instance;
	}
	
	@Override
	public synchronized void startup() {
		// Only the first call builds a client; later calls return at once, so the group name, host
		// and port are read only on that first call. Being synchronized keeps two threads from
		// each creating a client.
		if (hazelcastInstance == null) {
			ClientConfig clientConfig = new ClientConfig();
			clientConfig.setClusterName(this.getImdgGroupName());
			
			//Alternate connection strategy that should allow the client to startup without the server
			clientConfig.getConnectionStrategyConfig()
				.setAsyncStart(true)
				.setReconnectMode(ClientConnectionStrategyConfig.ReconnectMode.ASYNC);
			
			clientConfig.getNetworkConfig().addAddress(this.getServerHost() + ":" + this.getServerPort());
			clientConfig.getMetricsConfig().setEnabled(false);
			
			hazelcastInstance = HazelcastClient.newHazelcastClient(clientConfig);
			
			// The listener is registered after the client exists and is handed this manager.
			restartListener = new ImdgRestartListener(this);
			hazelcastInstance.getLifecycleService().addLifecycleListener(restartListener);
			
			//Make sure ImdgService is configured with the client's Hazelcast instance
			ImdgService.getInstance();
			// ImdgService stays uninitialized until this call, and every map operation there
			// returns empty or null before it.
			ImdgService.initialize(hazelcastInstance);
		}
	}
}
