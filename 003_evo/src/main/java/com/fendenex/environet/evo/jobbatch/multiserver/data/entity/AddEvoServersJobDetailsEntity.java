package com.fendenex.environet.evo.jobbatch.multiserver.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The details of an add evo servers job: the address of the server to add.
 */
@Entity
@Table(name = "add_evo_servers_job_details")
@Data
@EqualsAndHashCode(callSuper = true)
public class AddEvoServersJobDetailsEntity extends JobDetailsEntity {
    /**
     * Equality covers this field and those of JobDetailsEntity (callSuper = true).
     */
    private String ip;
}
