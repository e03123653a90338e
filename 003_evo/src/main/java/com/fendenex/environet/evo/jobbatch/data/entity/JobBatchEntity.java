/*
 * Persists a batch of jobs in the job_batch table, and the named entity graph lets a query load
 * the jobs together with the batch.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Class to represent the entity used to store batches of jobs.
 */
@Entity
@Table(name = "job_batch")
@Data
@EqualsAndHashCode(callSuper = true)
@NamedEntityGraph(name = "graph.JobBatchEntity.jobs", attributeNodes = {@NamedAttributeNode("jobs")})
public class JobBatchEntity
    extends BaseEntity {

  // Saved as the constant name, so renaming a JobBatchType constant breaks rows already stored.
  @Enumerated(EnumType.STRING)
  private JobBatchType batchType;
  private String batchName;
  @Enumerated(EnumType.STRING)
  private JobBatchStatus status;
  private boolean acknowledged;
  // Every operation cascades to the jobs, and a job dropped from this list is deleted; each job
  // row's job_batch_id must be set.
  @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
  @JoinColumn(name = "job_batch_id", referencedColumnName = "id", nullable = false)
  private List<JobEntity> jobs;

}
