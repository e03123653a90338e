/*
 * Builds a Hazelcast client once and connects it to the host and port that the ImdgManager base
 * supplies. It then passes the client to ImdgService and registers a restart listener on its
 * lifecycle.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientConnectionStrategyConfig;

public class ImdgClientManager extends ImdgManager {

    private static final ImdgClientManager instance = new ImdgClientManager();

    private ImdgClientManager() {
    }

    public static synchronized ImdgClientManager getInstance() {
        return instance;
    }

    @Override
    public synchronized void startup() {
        // Only builds a client while none is held, so repeated startup calls reuse the existing
        // instance.
        if (this.hazelcastInstance == null) {
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setClusterName(this.getImdgGroupName());
            // With async start, newHazelcastClient returns before the cluster is reached, and
            // reconnects run in the background.
            clientConfig.getConnectionStrategyConfig().setAsyncStart(true).setReconnectMode(ClientConnectionStrategyConfig.ReconnectMode.ASYNC);
            clientConfig.getNetworkConfig().addAddress(this.getServerHost() + ":" + this.getServerPort());
            clientConfig.getMetricsConfig().setEnabled(false);
            this.hazelcastInstance = HazelcastClient.newHazelcastClient(clientConfig);
            // The listener holds this manager so that a lifecycle event can drive shutdown and
            // startup again.
            this.restartListener = new ImdgRestartListener(this);
            this.hazelcastInstance.getLifecycleService().addLifecycleListener(this.restartListener);
            ImdgService.getInstance();
            ImdgService.initialize(this.hazelcastInstance);
        }

    }

}
