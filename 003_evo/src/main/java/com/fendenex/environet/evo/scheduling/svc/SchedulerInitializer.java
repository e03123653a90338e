/*
 * Rebuilds the scheduler from stored data. initialize replaces the singleton, gives it the Spring
 * context and loads every schedulable item. If the configuration enables scheduling, it starts the
 * pool and schedules one event for each schedule of each item, using the delay that schedule
 * computes. If scheduling is disabled, nothing is started, and a log line is written only when
 * there were items to schedule.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.scheduling.data.entity.Schedulable;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SchedulerInitializer {
    private final ApplicationContext applicationContext;
    private final ConfigurationService configurationService;
    private final HibernateReportDao hibernateReportDao;
    /**
     * Upper bound on the pool size: a higher configured count is cut to 20, while lower values,
     * including zero or negative ones, pass through unchanged.
     */
    private final int MAX_SCHEDULER_THREADS = 20;

    public void initialize() {

            // Any running scheduler is shut down first, so calling initialize again drops every
            // pending event before the events are loaded and booked anew.
            Scheduler.renewInstance();
            Scheduler.getInstance().setApplicationContext(applicationContext);
            // Items are loaded even when scheduling is disabled; in that case they are used only
            // to decide whether to log.
            List<? extends Schedulable> schedulableItems = getSchedulableItems();
            if (isEnabled()) {
                Scheduler.getInstance().startup(getSchedulerThreadCount(), getShutdownTimeoutSeconds());
                for (Schedulable schedulableItem : schedulableItems) {
                    for (ScheduleEntity schedule : schedulableItem.getSchedules()) {
                        ScheduleEvent scheduleEvent =
                                schedule.createEventRunnable(Scheduler.getInstance(), schedulableItem.getId(), applicationContext);
                        Scheduler.getInstance().schedule(scheduleEvent, schedule.getDelayUntilNextRun(), TimeUnit.SECONDS);
                    }
                }
            } else if (CollectionUtils.isNotEmpty(schedulableItems)) {
                EvoLogger.info("Can't schedule events. Scheduler is not enabled.");
            }

    }

    private boolean isEnabled() {
        return configurationService.getConfiguration().isSchedulerEnabled();
    }

    private synchronized List<? extends Schedulable> getSchedulableItems() {
        // Calls the report DAO's find inside a transaction through the transaction manager helper
        // and returns its result.
        return HibernateTransactionManager.executeAndReturn(hibernateReportDao::find);
    }

    private int getSchedulerThreadCount() {
        int numThreads = configurationService.getConfiguration().getSchedulerThreadCount();
        if (numThreads > MAX_SCHEDULER_THREADS) {
            numThreads = MAX_SCHEDULER_THREADS;
        }
        return numThreads;
    }

    private int getShutdownTimeoutSeconds() {
        return configurationService.getConfiguration().getJobManagerShutdownTimeout();
    }
}
