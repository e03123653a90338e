package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This class initializes the JobManager during Evo initialization.
 */

@Service
@AllArgsConstructor
public class JobManagerInitializer {
	private final ApplicationContext applicationContext;
	private final HibernateJobBatchDao hibernateJobBatchDao;
	private final JobBatchService jobBatchService;
	private final ConfigurationService configurationService;

	/**
	 * Upper limit on the number of threads in each batch's job pool; higher settings are lowered
	 * to this value.
	 */
	private static final int MAX_JOB_THREAD_COUNT = 40;

	/**
	 * This method initializes the job manager.  It starts and initializes the job manager, then looks for job batches that were
	 * waiting for execution when Evo was stopped.  It seeds the job manager with these.
	 */

	public void initialize() {
		// Replacing the instance clears every map and pool from before, which is why the statuses
		// of leftover batches are reset below.
		JobManager.renewInstance();
		JobManager.getInstance().setApplicationContext(applicationContext);
		
		List<JobBatchEntity> pendingJobBatchEntityList = new ArrayList<>();
		
		EntityManager em = null;
		
		try {
			em = HibernateTransactionManager.startTransaction();
			
			List<JobBatchEntity> jobBatchEntityList = hibernateJobBatchDao.findUnacknowledged(em);
	
			// Mark any old in progress, stopping or terminating statuses as complete.  This is because if we're initializing the job manager,
			// all the job threads were presumably shutdown when the server was shutdown. 
			if (jobBatchEntityList != null) {
				for (JobBatchEntity jobBatchEntity : jobBatchEntityList) {
					JobBatchStatus jobBatchStatus = jobBatchEntity.getStatus();
					if (jobBatchStatus == JobBatchStatus.IN_PROGRESS
							|| jobBatchStatus == JobBatchStatus.STOPPING
							|| jobBatchStatus == JobBatchStatus.TERMINATING) {
						// A batch that was active when the server stopped cannot be resumed, so it
						// is closed out as COMPLETE and its unfinished jobs are cancelled.
						jobBatchEntity.setStatus(JobBatchStatus.COMPLETE);
	
						jobBatchEntity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
						jobBatchEntity.setUpdatedDateTime((new Date()).getTime());
						
						List<JobEntity> jobEntityList = jobBatchEntity.getJobs();
						if (jobEntityList != null) {
							for (JobEntity jobEntity : jobEntityList) {
								JobStatus oldStatus = jobEntity.getStatus();
								// Only PENDING and IN_PROGRESS jobs are cancelled; jobs already in
								// a final state keep their status and message.
								if (oldStatus == JobStatus.PENDING
										|| oldStatus == JobStatus.IN_PROGRESS) {
									jobEntity.setStatus(JobStatus.CANCELLED);
									jobEntity.setMessage(LocaleService.formatMessage(MessageKeys.JOB_THREAD_CANCELLED_BY_RESTART,
											LocaleService.formatEnum(oldStatus)));
									jobEntity.setStatusTime((new Date()).getTime());
									
								}
							}
						}
						hibernateJobBatchDao.update(jobBatchEntity, em);
					} else {
						if (jobBatchStatus == JobBatchStatus.PENDING) {
							// Pending batches never started, so they are queued again once the
							// manager is running.
							pendingJobBatchEntityList.add(jobBatchEntity);
						}
					}
				}
			}
			
			// Cleanup is committed before the manager starts, so no batch begins while old
			// statuses are still unsettled.
			HibernateTransactionManager.commitTransaction(em);
		} catch (Throwable t) {
			EvoLogger.severe("Job manager initialization: Job status cleanup failed.", t);
			HibernateTransactionManager.rollbackTransaction(em);
			throw t;
		}

		// Start up the job manager.
		if (isEnabled()) {
			// A thread count of zero or less is not capped here and makes JobBatchThread reject
			// every batch.
			JobManager.getInstance().startup(getJobThreadCount(), getShutdownTimeoutSeconds());
			
			// Add the pending job batches to the manager.
			for (JobBatchEntity pendingJobBatchEntity : pendingJobBatchEntityList) {
				JobBatchDto pendingJobBatchDto = jobBatchService.getJobBatch(pendingJobBatchEntity.getId());
				List<JobThread> jobThreads = jobBatchService.getJobThreads(pendingJobBatchDto, pendingJobBatchEntity.getBatchType());
				EvoLogger.info(String.format("Job manager initialization: Adding pending job batch('%s').", pendingJobBatchEntity.getId()));
				JobManager.getInstance().addJobThreads(pendingJobBatchDto.getId(), jobThreads);
			}
		} else if (!pendingJobBatchEntityList.isEmpty()) {
			EvoLogger.warning("Can't add pending job batches to Job Manager. Job manager is disabled.");
		}
	}

	/**
	 * Checks the parameter that disables or enables the job manager.
	 * @return true if enabled, otherwise false.
	 */
	private boolean isEnabled() {
		return configurationService.getConfiguration().isJobManagerEnabled();
	}

	/**
	 * Gets the job thread count to use in the ExecutorService from the configuration. If it exceeds
	 * MAX_JOB_THREAD_COUNT, the maximum value is used instead.
	 * @return the job thread count
	 */
	private int getJobThreadCount() {
		int numThreads = configurationService.getConfiguration().getJobManagerThreadCount();
		if (numThreads > MAX_JOB_THREAD_COUNT) {
			EvoLogger.warning(String.format("Job manager thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", numThreads, MAX_JOB_THREAD_COUNT));
			numThreads = MAX_JOB_THREAD_COUNT;
		}
		return numThreads;
	}

	/**
	 * Gets the job manager shutdown timeout in SECONDS from the configuration parameter.
	 * @return the shutdown timeout in seconds.
	 */
	private int getShutdownTimeoutSeconds() {
		return configurationService.getConfiguration().getJobManagerShutdownTimeout();
	}
}
