/*
 * Runs one job as a Runnable and records each status change, either in the job's database row
 * (persistent jobs) or in the immediate job batch service's job cache. run sets the job's locale
 * and marks the job IN_PROGRESS, calls the subclass's doRun, then marks it SUCCESSFUL with
 * successMessage. An InterruptedException becomes CANCELLED, the listed user-facing exceptions
 * become FAILED with their own message, and any other Exception becomes FAILED with a generic
 * message. gracefulStop and shutdown may be called from other threads; they and
 * setStatusAndMessage lock the instance and share the isStarted and isCompleted flags, which only
 * setStatusAndMessage changes.
 */
package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NotAuthorizedException;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.multiserver.exceptions.EvoServerJSessionException;
import com.fendenex.environet.evo.jobbatch.multiserver.exceptions.EvoServerStatusException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import jakarta.validation.ConstraintViolationException;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.springframework.context.ApplicationContext;

public abstract class JobThread implements Runnable {
    /**
     * Both beans are fetched from the ApplicationContext in the constructor. They are
     * package-private so that code in this package can reach them.
     */
    HibernateJobDao hibernateJobDao;
    ImmediateJobBatchService immediateJobBatchService;

    private final JobDto jobDto;
    /**
     * Chosen once per job: true writes every status to the JobEntity row, false writes it to the
     * in-memory job cache.
     */
    private final boolean isPersistent;

    /**
     * The two flags are changed only at the end of setStatusAndMessage and read by gracefulStop
     * and shutdown, all under the instance lock.
     */
    private boolean isStarted = false;
    private boolean isCompleted = false;
    /**
     * Set by subclasses during doRun and stored as the message of the SUCCESSFUL status. It stays
     * null if no subclass sets it.
     */
    protected String successMessage;

    public JobThread(JobDto jobDto, boolean isPersistent, ApplicationContext applicationContext) {
        this.jobDto = jobDto;
        this.isPersistent = isPersistent;

        // Lookups happen here, so the constructor needs a live context; a missing bean makes
        // getBean throw now, before the job runs.
        hibernateJobDao = applicationContext.getBean(HibernateJobDao.class);
        immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
    }

    @Override
    public void run() {

        // This is done before any status message is formatted, in doRun or in the catch blocks
        // below.
        LocaleService.setUserLocale(jobDto.getLocale());

        try {

            // Set status to show job in progress
            setStatusAndMessage(JobStatus.IN_PROGRESS, "");

            // run holds no lock while doRun works, so gracefulStop or shutdown from another thread
            // can change the status during this call.
            doRun();

            setStatusAndMessage(JobStatus.SUCCESSFUL, successMessage);


        } catch (InterruptedException e) {
            // An empty message makes setStatusAndMessage derive the cancel text from the previous
            // status. For example, a job that was IN_PROGRESS gets the with-previous-state message
            // naming IN_PROGRESS.
            setStatusAndMessage(JobStatus.CANCELLED, "");

        } catch (CsvParseException | OptimisticLockException | ConstraintViolationException | NotAuthorizedException | InvalidParameterException
                | EvoServerJSessionException | EvoServerStatusException e) {

            EvoLogger.warning("Job thread failed for job: " + jobDto, e);
            // These exceptions carry a localized message meant for the user, and that message
            // becomes the job's message.
            setStatusAndMessage(JobStatus.FAILED, e.getLocalizedMessage());

        } catch (Exception e) {
            EvoLogger.warning("Job thread failed for job: " + jobDto, e);
            // This branch also catches a RuntimeException thrown by the IN_PROGRESS status update
            // itself. If this FAILED update throws in turn, the exception leaves run.
            setStatusAndMessage(JobStatus.FAILED, LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR));
        }
    }

    public JobDto getJob() {
        return jobDto;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    /**
     * Subclasses do the actual work here, may set successMessage, and call checkInterrupted
     * between steps so that a cancellation surfaces as InterruptedException.
     */
    protected abstract void doRun() throws InterruptedException;

    /**
     * isInterrupted does not clear the flag, so the thread stays interrupted after this throws.
     */
    protected void checkInterrupted() throws InterruptedException {

        // Checking interrupt
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    // Cancels the job only if it has neither started nor completed
    synchronized void gracefulStop() {
        // Only a job that has not yet reached IN_PROGRESS is cancelled here. After it is
        // cancelled, isCompleted is true, so repeated calls do nothing.
        if (!isStarted && !isCompleted) {
            EvoLogger.info(String.format("Starting graceful stop of job thread('%s')", jobDto.getId()));
            setStatusAndMessage(JobStatus.CANCELLED, "");
            EvoLogger.info(String.format("End graceful stop of job thread('%s')", jobDto.getId()));
        }
    }

    // Cancels the job if it has not completed yet, even when it is running
    synchronized void shutdown() {
        // This marks even a running job as CANCELLED, but it only records the status; it does not
        // interrupt the worker thread.
        if (!isCompleted) {
            EvoLogger.info(String.format("Starting shutdown of job thread('%s')", jobDto.getId()));
            setStatusAndMessage(JobStatus.CANCELLED, "");
            EvoLogger.info(String.format("End shutdown of job thread('%s')", jobDto.getId()));
        }

    }

    /**
     * The DTO is updated first. The value is then stored in the database or the cache, and the
     * flags change only after that store returns, so a failed store leaves them as they were.
     */
    protected synchronized void setStatusAndMessage(JobStatus status, String message) {

        // Update status and time in job in batch thread
        jobDto.setStatus(status.name());
        jobDto.setMessage(message);
        // This Date is also the source of the millisecond status time stored in the entity below.
        jobDto.setStatusTime(new Date());

        if (isPersistent) {
            EntityManager em = null;
            try {
                // Each status change is committed in its own transaction.
                em = HibernateTransactionManager.startTransaction();
                // If no row has this id and findById returns null, the getStatus call below
                // throws; the catch rolls the transaction back and rethrows the exception.
                JobEntity jobEntity = hibernateJobDao.findById(jobDto.getId(), em);

                // When job status is cancelled and message is empty, set message according to diff cases
                JobStatus oldStatus = jobEntity.getStatus();
                jobEntity.setStatus(status);
                if (status == JobStatus.CANCELLED && StringUtils.isNullOrBlank(message)) {
                    // A second cancel of an already cancelled job gets the plain cancelled
                    // message, with no previous state.
                    if (JobStatus.CANCELLED == oldStatus) {
                        message = LocaleService.formatMessage(MessageKeys.JOB_THREAD_CANCELLED);
                    } else {
                        message = LocaleService.formatMessage(MessageKeys.JOB_THREAD_CANCELLED_WITH_PREVIOUS_STATE, LocaleService.formatEnum(oldStatus));
                    }
                }

                // Trim messages longer than 255 characters before persisting
                if (message != null && message.length() > 255) {
                    // Text over 255 characters keeps its first 254 characters; a 300-character
                    // message is stored as 254.
                    message = message.substring(0, 254);
                }

                jobEntity.setMessage(message);
                jobEntity.setStatusTime(jobDto.getStatusTime().getTime());
                hibernateJobDao.update(jobEntity, em);
                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable t) {
                EvoLogger.warning(String.format("Hibernate commit failed for job (%s).", jobDto.getId()), t);
                HibernateTransactionManager.rollbackTransaction(em);
                // The catch uses precise rethrow, so callers receive the original exception
                // unchanged.
                throw t;
            }
        } else {

            // Get job dto object from cache
            JobDto jobDtoFromCache = immediateJobBatchService.getJob(jobDto.getId());

            if(jobDtoFromCache == null) {
                String warningMessage = String.format("Job (%s) is not in the cache.", jobDto.getId());
                EvoLogger.warning(warningMessage);
                throw new RuntimeException(warningMessage);
            }

            // A cached job with no status gives a null oldStatus, which takes the
            // with-previous-state branch below.
            JobStatus oldStatus = jobDtoFromCache.getStatus() != null ? JobStatus.valueOf(jobDtoFromCache.getStatus()) : null;

            // When job status is cancelled and message is empty, set message according to diff cases
            if (status == JobStatus.CANCELLED && StringUtils.isNullOrBlank(message)) {
                if (JobStatus.CANCELLED == oldStatus) {
                    message = LocaleService.formatMessage(MessageKeys.JOB_THREAD_CANCELLED);
                } else {
                    message = LocaleService.formatMessage(MessageKeys.JOB_THREAD_CANCELLED_WITH_PREVIOUS_STATE, LocaleService.formatEnum(oldStatus));
                }
            }

            // In this branch the derived cancel text is written to jobDto too. The persistent
            // branch writes it only to the entity.
            jobDto.setMessage(message);

            // Replace the cached job with the updated one
            immediateJobBatchService.replaceJob(jobDto);
        }


        // Update state if already completed, started
        if (status == JobStatus.IN_PROGRESS) {
            isStarted = true;
        } else if (status == JobStatus.CANCELLED || status == JobStatus.FAILED || status == JobStatus.SUCCESSFUL) {
            isCompleted = true;
            // Completion is terminal here, so gracefulStop and shutdown do nothing for this job
            // afterwards.
            isStarted = false;
        }
    }
}
