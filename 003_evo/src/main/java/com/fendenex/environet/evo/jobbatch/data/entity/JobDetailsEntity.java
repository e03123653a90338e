/*
 * Base for details entities that tie one job to its batch; subclasses inherit two non-null foreign
 * keys, job_batch_id and job_id.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Class to represent the entity values to link jobs with their job batches.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class JobDetailsEntity
    extends BaseIdentifierEntity {

  /**
   * Many details rows may share one batch, while each refers to exactly one job.
   */
  @ManyToOne
  @JoinColumn(name = "job_batch_id", nullable = false)
  private JobBatchEntity jobBatch;
  @OneToOne
  @JoinColumn(name = "job_id", nullable = false)
  private JobEntity job;

}
