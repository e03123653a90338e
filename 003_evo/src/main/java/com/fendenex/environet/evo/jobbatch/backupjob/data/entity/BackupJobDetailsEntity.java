package com.fendenex.environet.evo.jobbatch.backupjob.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The details of a backup job: the name of the backup file (ending in ".zip") and whether the
 * station's histories go into it.
 */
@Entity
@Table(name = "backup_job_details")
@Data
@EqualsAndHashCode(callSuper = true)
public class BackupJobDetailsEntity extends JobDetailsEntity {
    /**
     * Equality covers these fields and those of JobDetailsEntity (callSuper = true).
     */
    private String backupName;
    /**
     * A primitive, so it reads as false when unset, never null.
     */
    private boolean includeHistories;
}
