package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto.AddEvoServersJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One job of a job batch. The kind of job is given on the wire by "jobType" (the batch type of the
 * batch it belongs to); each kind adds its own details and says what makes a job unique in its
 * batch.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "jobType")
@JsonSubTypes({
        // Every concrete job DTO must be listed here under its name. An unlisted subtype cannot be
        // read from JSON, and by default an unknown jobType fails the read.
        @JsonSubTypes.Type(value = BackupJobDto.class, name = "BACKUP"),
        @JsonSubTypes.Type(value = ValidatePointsJobDto.class, name = "VALIDATE_POINTS"),
        @JsonSubTypes.Type(value = AddEvoServersJobDetailsDto.class, name = "ADD_EVO_SERVERS"),
        @JsonSubTypes.Type(value = IpScanJobDto.class, name = "IP_SCAN")
})
public abstract class JobDto extends BaseDto {
    private String status;
    // A Date here, while JobEntity keeps the same time as epoch millis in a long.
    private Date statusTime;
    private String message;
    private String sequentialProcessingGroup;
    private Locale locale;

    /**
     * The key that no two jobs of one batch may share.
     */
    @JsonIgnore
    public abstract String getUniqueId();
}
