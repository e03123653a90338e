package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The web app's record of an alarm class: its id (shared with the station's alarm class), its name
 * and the audit fields. The rest of the alarm class lives on the station.
 */
@Entity
@Table(name = "alarm_class")
@Data
@EqualsAndHashCode(callSuper = true)
public class AlarmClassEntity extends BaseEntity {

    /**
     * The only alarm class field kept here besides the base fields; the rest is read from the
     * station.
     */
    private String name;
}
