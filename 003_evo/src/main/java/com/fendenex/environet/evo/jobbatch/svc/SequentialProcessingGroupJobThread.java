/*
 * Runs a list of JobThreads one after another on a single-thread executor and polls their futures
 * every three seconds until all are done. It then shuts the pool down normally. If the polling
 * thread is interrupted, it forces the pool down with shutdownNow and waits up to
 * shutdownTimeoutSeconds. run must call startup before submitting work; until then the pool is
 * null, and gracefulStop does nothing. gracefulStop, called from another thread, stops new work
 * and cancels the futures that are not done without interrupting.
 */
package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SequentialProcessingGroupJobThread implements Runnable {

    /**
     * The executor has one thread, so the jobs run in this list's order, each starting after the
     * previous one ends.
     */
    private List<JobThread> sequentialProcessingGroupJobThreads;
    /**
     * Holds one future per submitted job, in submission order.
     */
    private List<Future<?>> sequentialProcessingGroupJobThreadFutures = new ArrayList<>();
    private ExecutorService sequentialProcessingGroupJobThreadPool;
    /**
     * This is the longest time, in seconds, that the forced shutdown waits for the running job to
     * end.
     */
    private int shutdownTimeoutSeconds;

    SequentialProcessingGroupJobThread(List<JobThread> sequentialProcessingGroupJobThreads, int shutdownTimeoutSeconds) {
        this.sequentialProcessingGroupJobThreads = sequentialProcessingGroupJobThreads;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
    }

    @Override
    public void run() {
        EvoLogger.info("Sequential processing group job thread started.");

        startup();

        // submits all jobs to single thread executor queue
        for (JobThread jobThread : sequentialProcessingGroupJobThreads) {
            sequentialProcessingGroupJobThreadFutures.add(sequentialProcessingGroupJobThreadPool.submit(jobThread));
        }

        boolean isInterrupted = false;
        boolean allJobThreadsDone;
        do {
            try {
                // The sleep comes before the first check, so an empty job list still waits one
                // 3-second sleep before the loop ends.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                EvoLogger.warning("Sequential processing group job thread processing interrupted.");
                isInterrupted = true;
                break;
            }
            allJobThreadsDone = true;
            for (Future<?> jobThreadFuture : sequentialProcessingGroupJobThreadFutures) {
                // A cancelled future counts as done, so after gracefulStop the loop can end even
                // while a job's thread is still working.
                if (!jobThreadFuture.isDone()) {
                    allJobThreadsDone = false;
                    break;
                }
            }
        } while (!allJobThreadsDone);

        if (isInterrupted) {
            // The forced shutdown interrupts the running job, which JobThread reports as CANCELLED
            // once checkInterrupted or its own code throws InterruptedException.
            shutdown();
        } else {
            // Every future is done here, so a plain shutdown only releases the worker thread.
            sequentialProcessingGroupJobThreadPool.shutdown();
        }
        EvoLogger.info("Sequential processing group job thread finished.");
    }

    // Stops the executor from accepting jobs and cancels the jobs that are not done yet
    synchronized void gracefulStop() {
        EvoLogger.info("Start graceful stop sequential processing group thread.");
        if (sequentialProcessingGroupJobThreadPool != null) {
            sequentialProcessingGroupJobThreadPool.shutdown();

            // Cancel submitted jobs that are not done, so queued ones are not run
            for (Future<?> jobThreadFuture : sequentialProcessingGroupJobThreadFutures) {
                if (!jobThreadFuture.isDone()) {
                    // not interrupting
                    jobThreadFuture.cancel( false );
                }
            }
        }
        EvoLogger.info("End graceful stop sequential processing group thread.");
    }

    private synchronized void startup() {
        // startup creates a new executor on each run.
        sequentialProcessingGroupJobThreadPool = Executors.newSingleThreadExecutor();
        EvoLogger.info("Created single thread executor for sequential processing group job processing.");
    }

    private synchronized void shutdown() {

        EvoLogger.info("Starting shutdown of sequential processing group thread.");

        if (sequentialProcessingGroupJobThreadPool != null) {
            // shutdownNow interrupts the running job and drops queued ones. The dropped JobThreads
            // never run, so their status is not changed here.
            sequentialProcessingGroupJobThreadPool.shutdownNow();

            try {
                if(!sequentialProcessingGroupJobThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS))
                    EvoLogger.warning("Sequential processing group job thread did not terminate.");
            } catch(InterruptedException e) {
                EvoLogger.warning("Sequential processing group job thread was interrupted while shutting down. Trying again.", e);
                sequentialProcessingGroupJobThreadPool.shutdownNow();
                // The interrupt flag is restored so code up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }

        EvoLogger.info("End shutdown of sequential processing group thread.");
    }

}
