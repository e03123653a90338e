package com.fendenex.environet.evo.scheduling.svc;

/**
 * How often a schedule runs: every day, on a day of the week, or on a day of the month, at its
 * time of day.
 */
public enum ScheduleType {
    DAILY,
    WEEKLY,
    MONTHLY
}
