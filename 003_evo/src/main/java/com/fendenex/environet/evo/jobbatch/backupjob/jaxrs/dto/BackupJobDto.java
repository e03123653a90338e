package com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A backup job: the name of the backup file to write (ending in ".zip") and whether the station's
 * histories go into it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupJobDto extends JobDto {
    private String backupName;
    private boolean includeHistories;

    @Override
    public String getUniqueId() {
        // The file name is the key, so two jobs of one batch cannot write the same backup file.
        return backupName;
    }
}
