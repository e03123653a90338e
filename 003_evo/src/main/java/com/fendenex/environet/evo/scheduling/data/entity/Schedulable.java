package com.fendenex.environet.evo.scheduling.data.entity;

import java.util.List;

/**
 * An entity that runs on schedules (e.g. a report); the scheduler starts an event for each of its
 * schedules, naming the entity by its id.
 */
public interface Schedulable {

    String getId();

    /**
     * Each schedule here gets its own event.
     */
    List<? extends ScheduleEntity> getSchedules();
}
