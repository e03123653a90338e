package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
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
 * JobManager is a singleton thread pool used by the job batch service to support execution of job batches.
 */

public class JobManager implements ApplicationContextAware {
	private static ApplicationContext applicationContext;
	/**
	 * Created eagerly, so getInstance() never returns null; renewInstance() replaces it.
	 */
	private static JobManager instance = new JobManager();

	private ExecutorService jobBatchThreadPool; 									// The job batch thread pool
	private Map<String, Future<?>> jobBatchThreadFuturesMap = new HashMap<>();		// The map collection of the Futures in the job batch thread pool, keyed by job batch id
	private Map<String, JobBatchThread> jobBatchThreadMap = new HashMap<>();		// A map collection of JobBatchThreads, keyed by job batch id.
	
	private int jobThreadCount;														// The number of job threads to put in the jobThreadPool in each JobBatchThread.
	private int shutdownTimeoutSeconds;												// The length of time in seconds to wait for the thread pool to terminate when shutting down.
	
	/**
	 * Volatile because isStarted() and shutdown() read it without holding the lock.
	 */
	private volatile boolean isStarted = false;

	private JobManager() {
	}

	synchronized public static JobManager getInstance() {
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	synchronized public static void renewInstance() {
		// A manager that is still running is shut down before it is replaced, so its executor
		// threads are not left behind.
		if (instance != null && instance.isStarted) {
			EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
			instance.shutdown();
		}

		instance = new JobManager();
	}

	public void shutdown() {
		if (isStarted) {
			EvoLogger.info("Begin shutdown of job manager.");
			if (jobBatchThreadPool != null) {
				jobBatchThreadPool.shutdownNow();
				try {
					if (!jobBatchThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
						EvoLogger.warning("Job manager did not terminate.");
					}
				} catch (InterruptedException e) {
					EvoLogger.warning("Job manager thread was interrupted while shutting down the scheduler. Trying again.", e);
					jobBatchThreadPool.shutdownNow();
					Thread.currentThread().interrupt();
				}
			}
			
			// The maps are nulled along with the pool, so this instance cannot be started again;
			// renewInstance() has to create a fresh one.
			jobBatchThreadPool = null;
	
			jobBatchThreadFuturesMap = null;
			jobBatchThreadMap = null;
	
			isStarted = false;
	
			EvoLogger.info("Job manager shut down.");
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void startup(int jobThreadCount, int shutdownTimeoutSeconds) {
		if (isStarted) {
			throw new RuntimeException("Job manager is already running.");
		}

		this.jobThreadCount = jobThreadCount;
		this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;

		// A single thread runs one batch at a time, so a later batch waits until the earlier
		// batch's run() returns.
		jobBatchThreadPool = Executors.newSingleThreadExecutor();
		EvoLogger.info("Created single thread executor for sequential job batch processing.");

		isStarted = true;
		EvoLogger.info(String.format("Job manager started. Job thread count is %d.  Shutdown timeout is %d.", jobThreadCount, shutdownTimeoutSeconds));
	}

	/**
	 * Queues up a new jobBatch by creating a JobBatchThread and placing it and the Future in the
	 * jobBatchMap, so we have a list to cancel the threads if needed.
	 * @param jobBatchId the job batch id
	 * @param jobThreads the job threads of the batch
	 */
	synchronized public void addJobThreads(String jobBatchId, List<JobThread> jobThreads) {
		if (!isStarted) {
			throw new RuntimeException("Job manager is not running.");
		}

		// A null or empty list adds nothing, but completed batches are still cleared from the
		// maps.
		if (jobThreads != null && !jobThreads.isEmpty()) {
			EvoLogger.info(String.format("Adding job batch(%s) to the job batch thread pool with %d job threads.", jobBatchId, jobThreads.size()));

			// Batches added here are always persistent, so their status is written to the
			// database.
			JobBatchThread jobBatchThread = new JobBatchThread(jobBatchId, jobThreads, jobThreadCount, shutdownTimeoutSeconds, true, applicationContext);
			// Adding an id that is already present replaces the earlier entries, which are then no
			// longer tracked.
			jobBatchThreadMap.put(jobBatchId, jobBatchThread);
			jobBatchThreadFuturesMap.put(jobBatchId, jobBatchThreadPool.submit(jobBatchThread));
		}
		removeCompletedJobBatchesFromMaps();
	}

	synchronized public void gracefulStopJobBatch(String jobBatchId) {
		if (!isStarted) {
			throw new RuntimeException("Job manager is not running.");
		}

		if (StringUtils.isNullOrBlank(jobBatchId)) {
			return;
		}

		Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);
		if (jobBatchThreadFuture == null || jobBatchThreadFuture.isDone()) {
			return;
		}

		// cancel(false) only removes a batch that is still queued; a batch already running is
		// stopped by its own gracefulStop() below.
		jobBatchThreadFuture.cancel(false);

		JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
		if (jobBatchThread != null) {
			jobBatchThread.gracefulStop();
		}
	}

	synchronized public void forceQuitJobBatch(String jobBatchId) {
		if (!isStarted) {
			throw new RuntimeException("Job manager is not running.");
		}

		if (StringUtils.isNullOrBlank(jobBatchId)) {
			return;
		}

		Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);
		if (jobBatchThreadFuture == null || (jobBatchThreadFuture.isDone() && !jobBatchThreadFuture.isCancelled())) {
			return;
		}

		// cancel(true) interrupts a running batch, which makes its wait loop call shutdown();
		// calling shutdown() here as well is harmless because it returns once completed.
		jobBatchThreadFuture.cancel(true);

		JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
		if (jobBatchThread != null) {
			jobBatchThread.shutdown();
		}
	}

	/** 
	 * Removes any completed job batches from the map. 
	 */
	synchronized private void removeCompletedJobBatchesFromMaps() {
		if (!isStarted) {
			throw new RuntimeException("Job manager is not running.");
		}

		// Ids are collected first and removed afterwards, because removing from a HashMap while
		// iterating its entry set throws ConcurrentModificationException.
		List<String> completedJobBatchIds = new ArrayList<>();
		for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
			String jobBatchId = entry.getKey();
			JobBatchThread jobBatchThread = entry.getValue();
			if (jobBatchThread.isCompleted()) {
				completedJobBatchIds.add(jobBatchId);
			}
		}

		for (String jobBatchId : completedJobBatchIds) {
			EvoLogger.info(String.format("Removing job batch(%s) thread and future from maps.", jobBatchId));
			jobBatchThreadMap.remove(jobBatchId);
			jobBatchThreadFuturesMap.remove(jobBatchId);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Kept in a static field, so the context survives renewInstance() and is shared by every
		// instance.
		JobManager.applicationContext = applicationContext;
	}
}
