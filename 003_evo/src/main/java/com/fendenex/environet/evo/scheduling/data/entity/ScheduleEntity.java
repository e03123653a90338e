package com.fendenex.environet.evo.scheduling.data.entity;

import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

import javax.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.context.ApplicationContext;

@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class ScheduleEntity extends BaseIdentifierEntity {
    protected ScheduleType scheduleType;
    protected String timeOfDay;
    protected DayOfWeek dayOfWeek;
    protected int dayOfMonth;
    protected String saveFileLocation;
    protected String emailRecipient;
    protected FileType fileFormat;

    public abstract ScheduleEvent createEventRunnable(final Scheduler scheduler, final String schedulableItemId,
                                                      final ApplicationContext applicationContext);

    /**
     * Get the number of seconds to delay until the next time the job should run.
     */
    public long getDelayUntilNextRun() {
        // The date starts as today in the system default zone, at the parsed time; the
        // schedule-type rules below only move it forward from there.
        ZonedDateTime then = this.getZonedDateTime(timeOfDay);
        // A null type is treated as DAILY and written back to the field, so later calls and the
        // display string see DAILY too.
        if (this.scheduleType == null) {
            this.scheduleType = ScheduleType.DAILY;
        }
        if (this.scheduleType == ScheduleType.WEEKLY) {
            // TemporalAdjusters.next never returns the same day, so today is kept here when it
            // already matches; a time already passed today is pushed a week on below.
            if (then.getDayOfWeek() != dayOfWeek) {
                then = then.with(TemporalAdjusters.next(dayOfWeek));
            }
        } else if (this.scheduleType == ScheduleType.MONTHLY) {
            // This may move the date backwards within the current month, for example from the 20th
            // to day 5; the past-time check below then adds a month.
            then = this.setDayOfMonthWithValidation(then, dayOfMonth);
        }

        // For all schedules, if the next job time is before this moment,
        // move it forward by one day/week/month.
        ZonedDateTime now = ZonedDateTime.now();
        // Only one period is added, so a result can still be in the past. For a monthly schedule the
        // day is set again after adding the month, so day 31 set to 30 in April gives May 31.
        if (then.isBefore(now)) {
            if (this.scheduleType == ScheduleType.DAILY) {
                then = then.plusDays(1);
            } else if (this.scheduleType == ScheduleType.WEEKLY) {
                then = then.plusWeeks(1);
            } else if (this.scheduleType == ScheduleType.MONTHLY) {
                then = this.setDayOfMonthWithValidation(then.plusMonths(1), dayOfMonth);
            }
        }
        // Subtracting epoch millis gives real elapsed time, so a daylight-saving change between
        // now and the run is accounted for.
        long intervalMillis = then.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
        // Round down to whole seconds and add one second.
        return (intervalMillis / 1000) + 1;
    }

    /**
     * Form a ZonedDateTime object for the next run time based on the provided time of day.
     * The date will be the current date and any seconds, milliseconds, or smaller values will be 0.
     */
    private ZonedDateTime getZonedDateTime(String timeOfDay) {
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;
        if (timeOfDay != null) {
            // Accepts "H:MM" or "H:MM AM/PM", with or without a space before the suffix, in any
            // letter case.
            String time = timeOfDay.trim().toUpperCase();
            String amPm = "";
            if (time.endsWith("AM") || time.endsWith("PM")) {
                amPm = time.substring(time.length() - 2);
                time = time.substring(0, time.length() - 2).trim();
            }
            String[] timeParts = time.split(":");
            try {
                hour = Integer.parseInt(timeParts.length > 0 ? timeParts[0] : "0");
            }
            catch(NumberFormatException e) {
                EvoLogger.warning("Scheduler Error: invalid time of day format '" + timeOfDay + "' expected 'Hour:Minute' or 'Hour:Minute AM/PM'. Using 0 for hour.", e);
                hour = 0;
            }
            // In 12-hour form, 12 AM is midnight and 12 PM stays 12. Other PM hours get 12 added,
            // so 3 PM becomes 15.
            if (hour == 12 && amPm.equals("AM")) {
                hour = 0;
            }
            if (amPm.equals("PM") && hour < 12) {
                hour += 12;
            }
            // An out-of-range hour wraps instead of failing; 25 becomes 1. A negative value stays
            // negative, and withHour would reject it.
            hour = hour % 24;

            try {
                if (timeParts.length > 1) {
                    String minuteStr = timeParts[1];
                    // Remove leading zero so it can be parsed as an int.
                    while (minuteStr.startsWith("0") && minuteStr.length() > 0) {
                        minuteStr = minuteStr.substring(1);
                    }
                    if (minuteStr.equals("")) {
                        minuteStr = "0";
                    }
                    minute = Integer.parseInt(minuteStr);
                }
            }
            catch(NumberFormatException e) {
                EvoLogger.warning("Scheduler Error: invalid time of day format '" + timeOfDay + "' expected 'Hour:Minute' or 'Hour:Minute AM/PM'. Using 0 for minute.", e);
                minute = 0;
            }
            // Seconds after a second colon are ignored; only hour and minute come from the string.
            minute = minute % 60;
        }
        // millisecond is always 0 here, so the nanosecond field is cleared.
        return ZonedDateTime.now().withHour(hour).withMinute(minute).withSecond(second).withNano(1000 * millisecond);
    }

    /**
     * Get the dateTime with day of month set. Adjust it to the last day of the month
     * if the year/month is such that the day of month doesn't exist.
     */
    private ZonedDateTime setDayOfMonthWithValidation(ZonedDateTime dateTime, int dayOfMonth) {
        // Every month has at least 28 days, so only days 29 to 31 need clamping. For example, 31
        // in February 2024 gives the 29th.
        if (dayOfMonth > 28) {
            int maxDayOfMonth = dateTime.toLocalDate().lengthOfMonth();
            if (dayOfMonth > maxDayOfMonth) {
                return dateTime.withDayOfMonth(maxDayOfMonth);
            }
        }
        // A day below 1 or above 31 makes withDayOfMonth throw a DateTimeException.
        return dateTime.withDayOfMonth(dayOfMonth);
    }
}
