/*
 * Restarts the manager, calling shutdown and then startup, whenever the client reports SHUTDOWN
 * while allowShutdown is false. @Data generates a setter, so allowShutdown can be set to true
 * before a deliberate shutdown.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import lombok.Data;

@Data
public class ImdgRestartListener implements LifecycleListener {
    private volatile boolean allowShutdown = false;
    private ImdgManager manager;

    ImdgRestartListener(ImdgManager imdgManager) {
        this.manager = imdgManager;
    }

    @Override
    public void stateChanged(LifecycleEvent event) {

        if (!this.allowShutdown && event.getState().equals(LifecycleEvent.LifecycleState.SHUTDOWN)) {
            this.manager.shutdown();
            this.manager.startup();
        }

    }
}
