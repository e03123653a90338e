/*
 * Runs one scheduled job on a pool thread and then books its next run. run() logs, calls the
 * subclass's doEvent(), and logs any Throwable instead of letting it escape. A finally block then
 * calls reschedule(), which asks the Scheduler to clear the entry and, if this event was still the
 * one registered for its schedule id, schedules it again after the delay in seconds that the
 * schedule computes. getDisplayString builds the one-line text that the Scheduler writes to its
 * log.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.scheduling.data.entity.Schedulable;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;

import java.util.concurrent.TimeUnit;

public abstract class ScheduleEvent implements Runnable {
    protected Scheduler scheduler;
    protected Class<? extends Schedulable> schedulableClass;
    protected String schedulableId;
    protected ScheduleEntity schedule;

    public ScheduleEvent(Scheduler scheduler, Class<? extends Schedulable> schedulableClass, String schedulableId, ScheduleEntity schedule) {
        this.scheduler = scheduler;
        this.schedulableClass = schedulableClass;
        this.schedulableId = schedulableId;
        this.schedule = schedule;
    }

    public Class<? extends Schedulable> getSchedulableClass() {
        return this.schedulableClass;
    }

    public String getSchedulableId() {
        return this.schedulableId;
    }

    public ScheduleEntity getSchedule() {
        return this.schedule;
    }

    /**
     * A failure in doEvent does not end the schedule: the Throwable is caught and logged, and the
     * finally block still reschedules whenever a schedule is set.
     */
    public void run() {
        try {
            EvoLogger.info("Schedule " + schedule.getId() + " starting.");
            this.doEvent();
            EvoLogger.info("Schedule " + schedule.getId() + " finished.");
        }
        catch(Throwable t) {
            String scheduleStr = "NULL";
            if (this.schedule != null) {
                scheduleStr = schedule.toString();
            }
            EvoLogger.severe("Error running event for Schedule " + scheduleStr + "\n\n" + t.getMessage(), t);
        }
        finally {
            if (this.schedule != null) {
                this.reschedule();
                EvoLogger.info("Schedule " + schedule.getId() + " rescheduled.");
            }
        }
    }

    public abstract void doEvent() throws Exception;

    /**
     * The old entry is cleared first because schedule() then puts new entries under the same
     * schedule id. An event no longer registered (its schedule was removed) is not scheduled again.
     */
    public void reschedule() {
        // Holding the scheduler's lock across notifyComplete and schedule makes the check, the
        // clear and the new booking one step, so a synchronized update cannot remove the schedule
        // between them.
        synchronized (this.scheduler) {
            if (this.scheduler.notifyComplete(this)) {
                this.scheduler.schedule(this, schedule.getDelayUntilNextRun(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * For example, a weekly schedule gives "ID <id>, <format> at <time> WEEKLY on MONDAY, save to
     * <path>, no email set." A null or empty save location or email is reported as not set.
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        ScheduleType scheduleType = schedule.getScheduleType();
        sb.append("ID " + schedule.getId() + ", " + schedule.getFileFormat() + " at " + schedule.getTimeOfDay() + " " + scheduleType);
        if (scheduleType == ScheduleType.DAILY) {
            sb.append(",");
        }
        else if (scheduleType == ScheduleType.WEEKLY) {
            sb.append(" on " + schedule.getDayOfWeek() + ",");
        }
        else if (scheduleType == ScheduleType.MONTHLY) {
            sb.append(" on day " + schedule.getDayOfMonth() + " of the month,");
        }
        if (schedule.getSaveFileLocation() != null && schedule.getSaveFileLocation().length() > 0) {
            sb.append(" save to " + schedule.getSaveFileLocation() + ",");
        }
        else {
            sb.append(" no save location set,");
        }
        if (schedule.getEmailRecipient() != null && schedule.getEmailRecipient().length() > 0) {
            sb.append(" email to " + schedule.getEmailRecipient() + ".");
        }
        else {
            sb.append(" no email set.");
        }
        return sb.toString();
    }
}
