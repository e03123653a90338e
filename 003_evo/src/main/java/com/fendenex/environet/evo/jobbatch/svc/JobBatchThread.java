package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;

/**
 * This class implements a job batch thread. A job batch is a collection of job threads that run concurrently. Unless
 * the job threads have a sequential processing group specified, they run in parallel. 
 */

public class JobBatchThread implements Runnable {
	HibernateJobBatchDao hibernateJobBatchDao;
	ImmediateJobBatchService immediateJobBatchService;

	private final String jobBatchId;									// The Job Batch Id given to this thread.
	private final List<JobThread> jobThreads;							// A list of all the job threads in the job batch
	private final boolean isPersistent;									// Whether the job batch is Persistent or Immediate
	private final String jobBatchLabel;									// The label of this batch (Persistent Job Batch or Immediate Job Batch)
	private final List<Future<?>> jobThreadFutures = new ArrayList<>();	// A list of Futures, one for each job thread in the batch.
	
	private final int threadPoolSize;									// The thread pool size
	private final int shutdownTimeoutSeconds;							// The length of time to try to shutdown a thread before giving up

	private final List<SequentialProcessingGroupJobThread> sequentialProcessingGroupJobThreads = new ArrayList<>();

	private ExecutorService jobThreadPool;								// Pool of threads for executing jobs
	
	private boolean isCompleted = false;								// Whether this job batch has completed
	
	
	/**
	 * Creates an instance of JobBatchThread. The thread pool is created and the job threads are started when run() is invoked.
	 * @param jobBatchId The jobbatch id
	 * @param jobThreads The list of job threads
	 * @param threadPoolSize The thread pool size from configuration.
	 * @param shutdownTimeoutSeconds The shutdown timeout when interrupted from configuration.
	 * @param isPersistent Whether this job batch is persisted in the database (true) or kept in the immediate job batch cache (false)
	 * @param applicationContext the Spring application context
	 */
	public JobBatchThread (String jobBatchId, List<JobThread> jobThreads, int threadPoolSize, int shutdownTimeoutSeconds, boolean isPersistent,
						   ApplicationContext applicationContext) {
		// Must have the jobBatchId to create this thread.
		if (StringUtils.isNullOrBlank(jobBatchId)) {
			throw new InvalidParameterException(MessageKeys.JOB_BATCH_MISSING_ID);
		}

		// The list of job threads must be non-null and not empty
		if (jobThreads == null || jobThreads.isEmpty()) {
			throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
		}

		// The thread pool size must be positive.
		if (threadPoolSize <= 0) {
			throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_THREAD_POOL_SIZE);
		}

		// The shutdown timeout must be positive.
		if (shutdownTimeoutSeconds <= 0) {
			throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_THREAD_TIMEOUT);
		}

		this.jobBatchId = jobBatchId;
		this.jobThreads = jobThreads;
		this.threadPoolSize = threadPoolSize;
		this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
		this.isPersistent = isPersistent;
		
		if (isPersistent) {
			jobBatchLabel = "Persistent Job Batch";
		} else {
			jobBatchLabel = "Immediate Job Batch";
		}
		hibernateJobBatchDao = applicationContext.getBean(HibernateJobBatchDao.class);
		immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
	}

	/**
	 * The main thread method of a jobBatch.  This method gets invoked asynchronously by the ExecutorService.submit() method
	 * of the JobBatchThreadPool in the JobManager.
	 */
	@Override
	public void run() {
		Date startTime = new Date();
		
		try {
			EvoLogger.info(String.format("%s thread(%s) started.", jobBatchLabel, jobBatchId));

			synchronized (this) {
				// A batch stopped before it started stays COMPLETE and runs no jobs.
				if (isCompleted) {
					return;
				}

				setStatus(JobBatchStatus.IN_PROGRESS);

				// Create the job thread pool executor
				startup();
			}
			
			// Organize and submit the job threads, then wait for completion
			List<JobThread> concurrentJobs = new ArrayList<>();
			// A TreeMap orders the groups by name, so group threads are submitted in alphabetical
			// order; group names are trimmed and upper-cased first, so " nightly" and "NIGHTLY"
			// land in the same group.
			Map<String, List<JobThread>> sequentialJobsMap = new TreeMap<>();
			
			// Break the job into two groups: concurrent and sequential
			for (JobThread jobThread : jobThreads) {
				String sequentialProcessingGroup = jobThread.getJob().getSequentialProcessingGroup();
				if (sequentialProcessingGroup != null && !sequentialProcessingGroup.trim().isEmpty()) {
					sequentialProcessingGroup = sequentialProcessingGroup.trim().toUpperCase();
					if (!sequentialJobsMap.containsKey(sequentialProcessingGroup)) {
						sequentialJobsMap.put(sequentialProcessingGroup, new ArrayList<>());
					}
					sequentialJobsMap.get(sequentialProcessingGroup).add(jobThread);
				} else {
					concurrentJobs.add(jobThread);
				}
			}

			// Submit the concurrent jobs to the thread pool executor
			for (JobThread jobThread : concurrentJobs) {
				jobThreadFutures.add(jobThreadPool.submit(jobThread));
			}
			
			// Submit the sequential processing group threads to the thread pool executor
			for (List<JobThread> jobThreadList : sequentialJobsMap.values()) {
				// Each group becomes one pool task that runs its jobs in list order, so a group
				// occupies at most one pool thread no matter how many jobs it holds.
				SequentialProcessingGroupJobThread groupJobThread = new SequentialProcessingGroupJobThread(jobThreadList, shutdownTimeoutSeconds);
				jobThreadFutures.add(jobThreadPool.submit(groupJobThread));
				sequentialProcessingGroupJobThreads.add(groupJobThread);
			}

			// Wait for all jobs to finish or be interrupted.
			boolean allJobThreadsDone;
			boolean isInterrupted = false;
			while (true) {
				try {
					// Completion is polled every 3 seconds, so the batch can report COMPLETE up to
					// about 3 seconds after its last job finishes.
					Thread.sleep(3 * 1000);
				} catch (InterruptedException ex) {
					EvoLogger.warning(String.format("%s(%s) interrupted.", jobBatchLabel, jobBatchId));
					// An interrupt, such as a cancel(true) from the job manager, ends the wait and
					// leads to a forced shutdown instead of a normal completion.
					isInterrupted = true;
					break;
				}

				allJobThreadsDone = true;
				for (Future<?> jobThreadFuture : jobThreadFutures) {
					if (!jobThreadFuture.isDone()) {
						allJobThreadsDone = false;
						break;
					}
				}

				if (allJobThreadsDone) {
					break;
				}
			}

			if (isInterrupted) {
				shutdown();
			} else {
				// Only stops new submissions; every future is already done at this point, so no
				// running job is disturbed.
				jobThreadPool.shutdown();
				setStatus(JobBatchStatus.COMPLETE);
			}
			
			EvoLogger.info(String.format("%s thread(%s) finished.", jobBatchLabel, jobBatchId));
		} catch (Exception e) {
			EvoLogger.warning(String.format("%s thread(%s) caught an exception.", jobBatchLabel, jobBatchId), e);
			// The batch is marked completed even on failure so the job manager can drop it from
			// its maps; the stored status is left as it was.
			setCompleted();
			throw e;
		} finally {
			// Elapsed time is rounded down to whole seconds, so a 2.9 second batch logs 2.
			EvoLogger.info(String.format("%s(%s) completed in %d seconds.", jobBatchLabel, jobBatchId, (new Date().getTime() - startTime.getTime()) / 1000));
		}
	}
	
	/**
	 * Gets whether or not this job batch thread has completed.
	 * @return true if completed, otherwise false
	 */
	synchronized public boolean isCompleted () {
		return isCompleted;
	}

	/**
	 * Executed when a job batch thread completes.
	 */
	synchronized private void setCompleted() {
		isCompleted = true;
	}

	/**
	 * Stops the job thread executor and cancels each job thread.
	 */
	synchronized public void gracefulStop() {		
		EvoLogger.info(String.format("Start graceful stop %s('%s')", jobBatchLabel, jobBatchId));

		// A null pool means run() never reached startup(), so nothing is running and the batch can
		// be marked COMPLETE straight away.
		if (jobThreadPool != null) {
			setStatus(JobBatchStatus.STOPPING);
			jobThreadPool.shutdown();
			for (Future<?> jobThreadFuture : jobThreadFutures) {
				if (!jobThreadFuture.isDone()) {
					// cancel(false) only stops tasks that have not started; jobs already running
					// are asked to stop through their own gracefulStop() below.
					jobThreadFuture.cancel(false);
				}
			}
			for (SequentialProcessingGroupJobThread groupJobThread : sequentialProcessingGroupJobThreads) {
				groupJobThread.gracefulStop();
			}
		} else {
			setStatus(JobBatchStatus.COMPLETE);
		}

		if (jobThreads != null) {
			for (JobThread jobThread : jobThreads) {
				jobThread.gracefulStop();
			}
		}

		EvoLogger.info(String.format("End graceful stop %s('%s')", jobBatchLabel, jobBatchId));
	}

	/**
	 * Shutdown this job batch thread.
	 */
	synchronized public void shutdown() {
		// If the job batch has already completed, then just return.
		if (!isCompleted) {
			EvoLogger.info(String.format("Starting shutdown of %s('%s')", jobBatchLabel, jobBatchId));

			// Make sure the job thread pool executor is non-null before shutting it down.
			if (jobThreadPool != null) {
				setStatus(JobBatchStatus.TERMINATING);
				
				// shutdownNow() interrupts running jobs and drops queued ones; awaitTermination
				// then waits up to shutdownTimeoutSeconds for them to exit.
				jobThreadPool.shutdownNow();
				try {
					if (!jobThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
						EvoLogger.warning(String.format("%s(%s) thread did not terminate.", jobBatchLabel, jobBatchId));
					}
				} catch (InterruptedException ex) {
					EvoLogger.warning(String.format("%s thread('%s') was interrupted while shutting down. Trying again.", jobBatchLabel, jobBatchId), ex);
					jobThreadPool.shutdownNow();
					// Restores the interrupt flag so the caller can still see that the thread was
					// interrupted.
					Thread.currentThread().interrupt();
				}

				if (jobThreads != null) {
					for (JobThread jobThread : jobThreads) {
						jobThread.shutdown();
					}
				}
			}

			// Reached even when the pool was never created, so a batch stopped before it started
			// still ends as COMPLETE.
			setStatus(JobBatchStatus.COMPLETE);
			setCompleted();

			EvoLogger.info(String.format("End shutdown of %s('%s')", jobBatchLabel, jobBatchId));
		}
	}

	/**
	 * Starts the job batch by initializing the job thread pool executor.
	 */
	synchronized private void startup() {
		// Pool size is at least 1, as the constructor requires, and is capped only by the caller.
		jobThreadPool = Executors.newFixedThreadPool(threadPoolSize);
		EvoLogger.info(String.format("%s(%s) created fixed thread pool executor with %d threads.", jobBatchLabel, jobBatchId, threadPoolSize));
	}
	
	/**
	 * Sets the status of the job batch, either in the database or in the immediate job batch cache.
	 * @param status the new job batch status
	 * @throws RuntimeException if the job batch can't be found
	 */
	synchronized private void setStatus(JobBatchStatus status) {
		if (isPersistent) {
			EntityManager em = null;
			try {
				em = HibernateTransactionManager.startTransaction();
				
				JobBatchEntity jobBatchEntity = hibernateJobBatchDao.findById(jobBatchId, em);
	
				if (jobBatchEntity == null) {
					throw new RuntimeException(String.format("%s with id %s not found.", jobBatchLabel, jobBatchId));
				}
				
				jobBatchEntity.setStatus(status);

				// EvoContext.getUserPrincipal() is called on the batch thread, not the request
				// thread, so it has to return a principal there too.
				jobBatchEntity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
				jobBatchEntity.setUpdatedDateTime((new Date()).getTime());
	
				hibernateJobBatchDao.update(jobBatchEntity, em);
				
				HibernateTransactionManager.commitTransaction(em);
			} catch (Throwable t) {
				EvoLogger.warning(String.format("Hibernate commit failed for %s(%s).", jobBatchLabel, jobBatchId), t);
				// em is still null if startTransaction() itself failed, and in that case null is
				// passed on to rollbackTransaction().
				HibernateTransactionManager.rollbackTransaction(em);
				throw t;
			}
		} else {
			JobBatchDto jobBatchDto = immediateJobBatchService.getJobBatch(jobBatchId);
			if (jobBatchDto == null) {
				String message = String.format("%s(%s) is not in the cache.", jobBatchLabel, jobBatchId);
				EvoLogger.warning(message);
				throw new RuntimeException(message);
			}
			jobBatchDto.setStatus(status.name());
			jobBatchDto.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
			jobBatchDto.setUpdatedDateTime(new Date());
			
			immediateJobBatchService.replaceJobBatch(jobBatchDto);
		}
		
		// Setting COMPLETE also marks the thread completed, which is what lets the job manager
		// remove it.
		if (status == JobBatchStatus.COMPLETE) {
			setCompleted();
		}
	}
}
