/*
 * Starts the shared ImmediateJobManager once Spring supplies an ApplicationContext, handing the
 * context over first.
 */
package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.logging.EvoLogger;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ImmediateJobManagerInitializer {

    private final ApplicationContext applicationContext;

    public void initialize() {
        // This must come before startup, which reads the context to get the batch service; a
        // second initialize call throws because the manager is already running.
        ImmediateJobManager.getInstance().setApplicationContext(applicationContext);

        if (ImmediateJobManager.isEnabled()) {
            ImmediateJobManager.getInstance().startup();
        } else {
            //warning when app starts but job manager is disabled
            EvoLogger.warning("Immediate Job manager is disabled.");
        }
    }
}
