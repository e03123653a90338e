/*
 * Keeps a process-wide registry and runs ScheduleEvents on a scheduled thread pool. Each schedule
 * id maps to its current event and its pending future in two HashMaps, which schedule,
 * notifyComplete and update change under the instance's lock. startup creates the executor that
 * schedule uses, so it has to run first; shutdown stops the pool, empties both maps and allows
 * startup again. renewInstance replaces the static singleton and shuts the old one down first if
 * it was started. The application context is held in a static field, so it survives that swap.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Scheduler implements ApplicationContextAware {
    /**
     * Static, so it is shared across instance swaps; update passes it to createEventRunnable.
     */
    private static ApplicationContext applicationContext;
    /**
     * Replaced by renewInstance, so a reference kept from an earlier getInstance call can point to
     * a scheduler that has been shut down.
     */
    private static Scheduler instance;
    private ScheduledExecutorService scheduleService;
    private HashMap<String, ScheduleEvent> scheduleEvents;
    private HashMap<String, ScheduledFuture<?>> scheduleFutures;
    private int shutdownTimeoutSeconds;
    /**
     * Volatile because renewInstance and isStarted() read it without taking the lock.
     */
    private volatile boolean isStarted;

    static {
        instance = new Scheduler();
    }

    private Scheduler() {
        scheduleEvents = new HashMap<String, ScheduleEvent>();
        scheduleFutures = new HashMap<String, ScheduledFuture<?>>();
        isStarted = false;
    }

    public static Scheduler getInstance() {
        return instance;
    }

    /**
     * Destroys the static instance of the scheduler and creates a new empty one.
     */
    public static void renewInstance() {
        if (instance != null && instance.isStarted) {
            EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
            instance.shutdown();
        }
        instance = new Scheduler();
    }

    /**
     * Throws, so no second copy of the singleton can be made through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Throws if the scheduler is already started. The thread count becomes the pool's core size,
     * and the timeout is kept for shutdown. On a fresh instance the logged count is 0, because
     * schedule needs the executor created here.
     */
    public void startup(int schedulerThreadCount, int shutdownTimeoutSeconds) {
        if (this.isStarted) {
            throw new RuntimeException("Scheduler is already running.");
        }
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        scheduleService = Executors.newScheduledThreadPool(schedulerThreadCount);
        EvoLogger.info("Scheduler created with a pool of " + schedulerThreadCount + " threads for running scheduled events.");
        isStarted = true;
        EvoLogger.info("Scheduler started: " + scheduleEvents.size() + " items scheduled.");
    }

    /**
     * Synchronized because it writes the same HashMaps that synchronized update and
     * notifyComplete change. Pool threads call it from reschedule, and an id already in the maps
     * is replaced.
     */
    public synchronized void schedule(ScheduleEvent scheduleEvent, long delay, TimeUnit timeUnit) {
        ScheduleEntity schedule = scheduleEvent.getSchedule();
        // An event without a schedule is ignored, since there is no id to key the maps.
        if (schedule != null) {
            ScheduledFuture<?> futureEvent = scheduleService.schedule(scheduleEvent, delay, timeUnit);
            scheduleFutures.put(schedule.getId(), futureEvent);
            scheduleEvents.put(schedule.getId(), scheduleEvent);
            EvoLogger.info("Scheduled event " + scheduleEvent.getDisplayString());
        }
    }

    /**
     * Notify the scheduler that the given event has completed. This will clear it from the
     * scheduler's map of futures and events if it is still the registered event for its
     * schedule, and returns whether it was.
     */
    synchronized boolean notifyComplete(ScheduleEvent scheduleEvent) {
        ScheduleEntity schedule = scheduleEvent.getSchedule();
        // Compares by identity. If update removed the id, or a different event is now registered
        // under it, the method returns false and the caller does not reschedule.
        if (schedule != null && scheduleEvents.get(schedule.getId()) == scheduleEvent) {
            scheduleFutures.remove(schedule.getId());
            scheduleEvents.remove(schedule.getId());
            EvoLogger.info("Scheduler removed completed event " + scheduleEvent.getDisplayString());
            return true;
        }
        return false;
    }

    /**
     * Update the scheduler after removal or addition of schedule(s).
     */
    public synchronized void update(final String schedulableItemId, final List<? extends ScheduleEntity> removedSchedules,
                                    final List<? extends ScheduleEntity> addedSchedules) {
        // A null list is skipped, so one call can only remove, only add, or do both.
        if (removedSchedules != null) {
            for (ScheduleEntity sched : removedSchedules) {
                String scheduleId = sched.getId();
                ScheduledFuture<?> futureEvent = scheduleFutures.get(scheduleId);
                if (futureEvent != null) {
                    // cancel(false) lets a run already in progress finish. Its event is removed
                    // below, so that run's reschedule finds it unregistered and stops.
                    futureEvent.cancel(false);
                    scheduleFutures.remove(scheduleId);
                }
                ScheduleEvent scheduleEvent = scheduleEvents.get(scheduleId);
                if (scheduleEvent != null) {
                    scheduleEvents.remove(scheduleId);
                    EvoLogger.info("Unscheduled event " + scheduleEvent.getDisplayString());
                }
            }
        }
        // Each new event gets this scheduler and the static application context. It is registered
        // under its schedule's id and replaces any entry with that id.
        if (addedSchedules != null) {
            for (ScheduleEntity schedule : addedSchedules) {
                ScheduleEvent scheduleEvent = schedule.createEventRunnable(this, schedulableItemId, applicationContext);
                schedule(scheduleEvent, schedule.getDelayUntilNextRun(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Not synchronized. shutdownNow interrupts running events and drops pending ones, then the
     * call waits up to shutdownTimeoutSeconds. If the pool has still not terminated, or the wait
     * is interrupted, shutdownNow is called again. A timeout of zero or less means no wait.
     */
    public void shutdown() {
        if (isStarted) {
            scheduleService.shutdownNow();
            EvoLogger.info("Scheduler shutdown initiated with a " + shutdownTimeoutSeconds + " second maximum delay.");
            try {
                if (!scheduleService.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                    EvoLogger.info("Scheduler failed to stop after timeout of " + shutdownTimeoutSeconds
                            + " seconds. Forcing shutdown.");
                    scheduleService.shutdownNow();
                }
            }
            catch(InterruptedException ie) {
                EvoLogger.warning("Thread was interrupted while shutting down the scheduler. Trying again.", ie);
                scheduleService.shutdownNow();
            }
            EvoLogger.info("Scheduler shut down.");
            // New maps replace the old ones, and isStarted is reset so that startup can run again
            // on this instance.
            scheduleEvents = new HashMap<String, ScheduleEvent>();
            scheduleFutures = new HashMap<String, ScheduledFuture<?>>();
            isStarted = false;
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Scheduler.applicationContext = applicationContext;
    }
}
