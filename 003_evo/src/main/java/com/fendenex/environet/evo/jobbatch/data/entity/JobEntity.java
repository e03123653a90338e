package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One job of a job batch: who started it, its status with the time it was set (epoch millis) and
 * its message, the sequential processing group it runs in, and the locale its messages are
 * written in. The details of each kind of job are kept apart (JobDetailsEntity).
 */
@Entity
@Table(name = "job")
@Data
@EqualsAndHashCode(callSuper = true)
public class JobEntity extends BaseIdentifierEntity {

    private String createdBy;

    @Enumerated(EnumType.STRING)
    private JobStatus status;

    /**
     * Epoch milliseconds, as a primitive, so an unset time reads as 0 (the epoch itself).
     */
    private long statusTime;

    /**
     * The column holds at most 4096 characters; a longer message does not fit.
     */
    @Column(length = 4096)
    private String message;

    private String exclusiveGroupName;

    private Locale locale;
}
