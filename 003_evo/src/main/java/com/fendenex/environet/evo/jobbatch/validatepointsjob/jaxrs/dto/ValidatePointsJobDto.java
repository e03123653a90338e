package com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A job that validates (and may update) the points of a device against its template. The name
 * and IP address are filled in by the job from the device.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidatePointsJobDto extends JobDto {
    private String deviceId;
    private String name;
    private String ipAddress;

    /**
     * The unique id of this job is its device id, so all jobs for one device share it, and it is
     * null when no device is set.
     */
    @Override
    public String getUniqueId() {
        return deviceId;
    }
}
