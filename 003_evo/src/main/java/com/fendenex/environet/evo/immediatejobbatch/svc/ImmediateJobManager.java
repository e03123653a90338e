/*
 * Runs immediate job batches on a fixed pool of batch threads behind one replaceable shared
 * instance, and uses a background monitor to clean them up. startup fetches the batch service from
 * the Spring context, builds the pool and starts the monitor. addJobThreads then submits one
 * JobBatchThread per batch id and records it and its Future in two maps keyed by that id. Every
 * two seconds the monitor force-quits running batches whose client stopped polling and drops
 * completed batches. It also deletes the stored batch for both. All of this shares the instance
 * lock, and shutdown stops the monitor before the pool.
 */
package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class manages a pool of job batch threads. Each job batch thread manages its own collection of job threads that execute jobs.
 * </p>
 * The total number of job threads controls how much CPU is used by job batches that are running.
 * </p>
 * All job threads belong to a job batch.
 */
public class ImmediateJobManager implements ApplicationContextAware {
    /**
     * Static so that every instance, including one made by renewInstance, uses the context last
     * passed to setApplicationContext; startup needs it set beforehand or its getBean call fails.
     */
    private static ApplicationContext applicationContext;

    private static final int DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT = 10;
    private static final int DEFAULT_JOB_BATCH_THREAD_COUNT = 4;
    private static final int MAX_JOB_BATCH_THREAD_COUNT = 10;
    private static final int DEFAULT_JOB_THREAD_COUNT = 20;
    private static final int MAX_JOB_THREAD_COUNT = 40;
    /**
     * A running batch whose last poll is more than 15,000 ms old is force-quit, and a completed
     * one is removed.
     */
    private static final long LAST_POLLED_EXPIRE_MILLISECONDS = 15_000;

    /**
     * Created eagerly when the class loads; renewInstance is the only place that replaces it.
     */
    private static ImmediateJobManager instance = new ImmediateJobManager();

    private ImmediateJobBatchService immediateJobBatchService;
    private ExecutorService jobBatchThreadPool;
    /**
     * This map and the next are keyed by the same batch id and are added to and removed from
     * together.
     */
    private Map<String, Future<?>> jobBatchThreadFuturesMap = new HashMap<>();
    private Map<String, JobBatchThread> jobBatchThreadMap = new HashMap<>();
    private ExecutorService abandonedJobBatchMonitorPool;

    private boolean isStarted = false;

    private ImmediateJobManager() {
    }

    public static synchronized ImmediateJobManager getInstance() {
        return instance;
    }

    /**
     * Throwing here stops clone from producing a second manager beside the shared instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Callers that kept a reference to the old instance still hold that stopped object after this
     * runs.
     */
    public static synchronized void renewInstance() {
        if (instance != null && instance.isStarted) {
            EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
            instance.shutdown();
        }
        instance = new ImmediateJobManager();
    }

    public synchronized void shutdown() {
        if (isStarted) {
            EvoLogger.info("Begin shutdown of immediate job manager.");

            // The monitor is interrupted first so its loop exits; it cannot be mid-pass here,
            // because each pass needs this object's lock, which shutdown holds.
            abandonedJobBatchMonitorPool.shutdownNow();

            if (jobBatchThreadPool != null) {
                int shutdownTimeoutSeconds = getShutdownTimeoutSeconds();

                // shutdownNow interrupts every batch thread still running and discards batches not
                // yet started; awaitTermination then waits up to 10 seconds.
                jobBatchThreadPool.shutdownNow();

                try {
                    /*
                     * "This method may be useful for applications that want to wait for the tasks to terminate after shutdown()
                     * is called but before performing other cleanup operations."
                     */
                    if (!jobBatchThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                        EvoLogger.warning("Immediate job manager did not terminate.");
                    }
                } catch (InterruptedException e) {
                    EvoLogger.warning("Immediate job manager thread was interrupted while shutting down the scheduler. Trying again.", e);
                    // The interrupt flag is restored after the second shutdownNow so callers
                    // further up still see that this thread was interrupted.
                    jobBatchThreadPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            // With the maps nulled and isStarted false, later calls that check isStarted throw
            // instead of touching null maps.
            jobBatchThreadPool = null;
            jobBatchThreadFuturesMap = null;
            jobBatchThreadMap = null;
            isStarted = false;
            EvoLogger.info("Immediate job manager shut down.");
        }
    }

    /**
     * It returns true, so the initializer takes the startup branch.
     */
    static boolean isEnabled() {
        return true;
    }

    public static JobBatchDto getJobBatch(String id) {
        return null;
    }

    synchronized boolean isStarted() {
        return this.isStarted;
    }

    synchronized void startup() {
        if (this.isStarted) {
            throw new RuntimeException("Immediate job manager is already running.");
        }

        // Fetched here rather than injected because the instance is built by the private
        // constructor, outside Spring.
        this.immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);

        int numThreads = getJobBatchThreadCount();

        // The pool size also caps concurrent batches, because addJobThreads refuses a new batch
        // once that many are active.
        this.jobBatchThreadPool = Executors.newFixedThreadPool(numThreads);
        EvoLogger.info(String.format("Created fixed thread pool executor with %d threads for immediate job batch processing.", numThreads));

        this.isStarted = true;
        EvoLogger.info(String.format("Immediate job manager started. Job thread count is %d.  Shutdown timeout is %d.", getJobThreadCount(), getShutdownTimeoutSeconds()));

        this.abandonedJobBatchMonitorPool = Executors.newSingleThreadExecutor();
        this.abandonedJobBatchMonitorPool.submit(new JobBatchMonitor());
        EvoLogger.info("Started \"abandoned job batch\" monitoring thread.");
    }

    synchronized void addJobThreads(String jobBatchId, List<JobThread> jobThreads) {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        if (jobThreads == null || jobThreads.isEmpty()) {
            throw new RuntimeException("At least one job thread is required.");
        }

        if (StringUtils.isNullOrBlank(jobBatchId)) {
            throw new RuntimeException("Job batch id must be set.");
        }

        // Completed batches do not count, so with the 4-thread pool and 4 unfinished batches the
        // fifth call throws until one completes.
        if (getActiveThreadCount() >= getJobBatchThreadCount()) {
            throw new RuntimeException(String.format("Exceeded maximum number of immediate job batch threads (%d). Try again later.", getJobBatchThreadCount()));
        }

        EvoLogger.info(String.format("Adding job batch(%s) to the job batch thread pool with %d job threads.", jobBatchId, jobThreads.size()));

        // Every batch gets the same per-batch job thread limit of 20 and a 10-second shutdown
        // timeout.
        JobBatchThread jobBatchThread = new JobBatchThread(jobBatchId, jobThreads, getJobThreadCount(), getShutdownTimeoutSeconds(),
                false, applicationContext);

        // Reusing an id replaces the earlier thread and Future in both maps.
        jobBatchThreadMap.put(jobBatchId, jobBatchThread);

        Future<?> jobBatchThreadFuture = jobBatchThreadPool.submit(jobBatchThread);
        jobBatchThreadFuturesMap.put(jobBatchId, jobBatchThreadFuture);

        EvoLogger.info(String.format("Active job batch thread count after adding job batch(%s) is %d.", jobBatchId, getActiveThreadCount()));
    }

    /**
     * The job batch thread might be doing database work on behalf of one or more job threads.
     * A graceful stop of a job thread allows that database work to complete.
     * @param jobBatchId
     */
    synchronized void gracefulStopJobBatch(String jobBatchId) {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        if (StringUtils.isNullOrBlank(jobBatchId)) {
            return;
        }

        Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);

        // cancel(false) does not interrupt a batch that is already running, but a batch still
        // queued will never start; gracefulStop then lets the running one wind down.
        if (jobBatchThreadFuture != null && !jobBatchThreadFuture.isDone()) {
            jobBatchThreadFuture.cancel(false);

            JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);

            if (jobBatchThread != null) {
                jobBatchThread.gracefulStop();
            }
        }
    }

    /**
     * A force-quit immediately stops all processing of every job thread in the job batch thread's collection.
     * @param jobBatchId
     */
    synchronized void forceQuitJobBatch(String jobBatchId) {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        if (StringUtils.isNullOrBlank(jobBatchId)) {
            return;
        }

        Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);

        // A Future that was cancelled also counts as done, so the isCancelled test lets a batch
        // already stopped gracefully still be force-quit.
        if (jobBatchThreadFuture != null && (!jobBatchThreadFuture.isDone() || jobBatchThreadFuture.isCancelled())) {
            // cancel(true) interrupts the pool thread running the batch, and shutdown then stops
            // the job threads it manages.
            jobBatchThreadFuture.cancel(true);

            JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);

            if (jobBatchThread != null) {
                jobBatchThread.shutdown();
            }
        }
    }

    private static int getShutdownTimeoutSeconds() {
        return DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT;
    }

    private static int getJobBatchThreadCount() {
        int numThreads = DEFAULT_JOB_BATCH_THREAD_COUNT;

        // With the default of 4 neither branch applies and 4 is returned; 11 would be cut down to
        // 10.
        if (numThreads <= 0) {
            numThreads = DEFAULT_JOB_BATCH_THREAD_COUNT;
        } else if (numThreads > MAX_JOB_BATCH_THREAD_COUNT) {
            EvoLogger.warning(String.format("Immediate job manager: job batch thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", numThreads, MAX_JOB_BATCH_THREAD_COUNT));
            numThreads = MAX_JOB_BATCH_THREAD_COUNT;
        }

        return numThreads;
    }

    private static int getJobThreadCount() {
        int numThreads = DEFAULT_JOB_THREAD_COUNT;

        if (numThreads <= 0) {
            numThreads = DEFAULT_JOB_THREAD_COUNT;
        } else if (numThreads > MAX_JOB_THREAD_COUNT) {
            EvoLogger.warning(String.format("Immediate job manager: job thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", numThreads, MAX_JOB_THREAD_COUNT));
            numThreads = MAX_JOB_THREAD_COUNT;
        }

        return numThreads;
    }

    /**
     * Counts map entries that are not completed; shown callers hold the lock already, and the lock
     * is re-entrant.
     */
    private synchronized int getActiveThreadCount() {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        int activeThreadCount = 0;

        if (!jobBatchThreadMap.isEmpty()) {
            for (JobBatchThread jobBatchThread : jobBatchThreadMap.values()) {
                // Job batch threads that have finished, either successfully or due to errors, count as zero towards active threads.
                // If the manager shut down the job batch thread, that job batch thread counts as zero toward active threads.
                if (!jobBatchThread.isCompleted()) {
                    activeThreadCount++;
                }
            }
        }

        return activeThreadCount;
    }

    private synchronized void removeCompletedJobBatches() {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        // Ids are collected first and removed after the loop, since removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException.
        List<String> completedJobBatchIds = new ArrayList<>();

        for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
            String jobBatchId = entry.getKey();
            JobBatchThread jobBatchThread = entry.getValue();

            if (jobBatchThread.isCompleted()) {
                /*
                 * A completed job batch that the client polled within LAST_POLLED_EXPIRE_MILLISECONDS is kept, so the client can still
                 * read its final status. A completed job batch that was never polled, or not polled recently, is removed and deleted.
                 */
                Date lastPolledTimestamp = immediateJobBatchService.getJobBatchLastPolledTimestamp(jobBatchId);
                long elapsedTimeSinceLastPolled = 0;

                if (lastPolledTimestamp != null) {
                    elapsedTimeSinceLastPolled = new Date().getTime() - lastPolledTimestamp.getTime();
                }

                // For example, a batch polled 5,000 ms ago is kept, while one polled 16,000 ms ago
                // or never polled is removed.
                if (lastPolledTimestamp == null || elapsedTimeSinceLastPolled > LAST_POLLED_EXPIRE_MILLISECONDS) {
                    completedJobBatchIds.add(jobBatchId);
                }
            }
        }

        for (String jobBatchId : completedJobBatchIds) {
            EvoLogger.info(String.format("Removing job batch(%s) thread and future from maps.", jobBatchId));
            jobBatchThreadMap.remove(jobBatchId);
            jobBatchThreadFuturesMap.remove(jobBatchId);
            // Each removal also deletes the stored batch, so a client polling after this finds
            // nothing.
            immediateJobBatchService.deleteJobBatch(jobBatchId);
        }
    }

    private synchronized void terminateAbandonedJobBatches() {
        if (!this.isStarted) {
            throw new RuntimeException("Immediate job manager is not running.");
        }

        for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
            String jobBatchId = entry.getKey();
            JobBatchThread jobBatchThread = entry.getValue();

            // Running batches with no poll timestamp are left alone; only a recorded poll older
            // than 15,000 ms, such as 20,000 ms, triggers termination, and exactly 15,000 ms does
            // not.
            if (!jobBatchThread.isCompleted()) {
                Date lastPolledTimestamp = immediateJobBatchService.getJobBatchLastPolledTimestamp(jobBatchId);

                if (lastPolledTimestamp != null) {
                    long elapsedTimeSinceLastPolled = new Date().getTime() - lastPolledTimestamp.getTime();

                    if (elapsedTimeSinceLastPolled > LAST_POLLED_EXPIRE_MILLISECONDS) {
                        EvoLogger.info(String.format("Terminating abandonded job batch(%s).", jobBatchId));

                        try {
                            // This runs under the lock this method already holds. The entry stays
                            // in the maps until a later pass finds it completed and removes it.
                            forceQuitJobBatch(jobBatchId);
                        } catch (Exception e) {
                            EvoLogger.warning(String.format("Failed to terminate abandonded job batch(%s).", jobBatchId), e);
                        }

                        // Deletion runs even if the force-quit threw, because the exception is
                        // caught and logged first.
                        immediateJobBatchService.deleteJobBatch(jobBatchId);
                    }
                }
            }
        }
    }

    /**
     * Being an inner class, the monitor locks the manager that started it, not any instance that
     * replaces it later.
     */
    private class JobBatchMonitor implements Runnable {
        private static final long MONITOR_SLEEP_MILLISECONDS = 2000;

        /**
         * The job batch monitor is a worker that terminates abandoned job batches, and removes completed job batches from the
         * ImmediateJobManager's collections if there are no recent polls from the client.
         *
         * An "abandoned" job batch is one that has not been polled since LAST_POLLED_EXPIRE_MILLISECONDS. This means the client is no longer
         * checking the status of a job batch.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    // Abandoned batches are terminated before completed ones are removed, so one
                    // pass never drops and then force-quits the same id.
                    terminateAbandonedJobBatches();
                    removeCompletedJobBatches();
                } catch (RuntimeException e) {
                    EvoLogger.warning("Job batch monitor pass failed.", e);
                }

                // An interrupt that arrives during a pass leaves the flag set, so the loop exits
                // here; one that arrives while sleeping ends it through the catch below.
                if (Thread.currentThread().isInterrupted()) {
                    EvoLogger.warning("Job batch monitor interrupted.");
                    break;
                }

                try {
                    Thread.sleep(MONITOR_SLEEP_MILLISECONDS);
                } catch (InterruptedException e) {
                    EvoLogger.warning("Job batch monitor interrupted.");
                    break;
                }
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // This instance method writes the static field, so calling it on any instance updates the
        // context for all of them.
        ImmediateJobManager.applicationContext = applicationContext;
    }
}
