package com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The details of a validate points job: the device, and its display name and IP address as the
 * job found them.
 */
@Entity
@Table(name = "validate_points_job_details")
@Data
@EqualsAndHashCode(callSuper = true)
public class ValidatePointsJobDetailsEntity extends JobDetailsEntity {
    /**
     * The device the job ran for. name and ipAddress hold what the job read from that device, so
     * they can differ from the device's later values.
     */
    private String deviceId;
    private String name;
    private String ipAddress;
}
