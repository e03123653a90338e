package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A batch of jobs of one type (batchType, the name of a JobBatchType or ImmediateJobBatchType
 * constant). The action (STOP or TERMINATE) is sent to stop a running batch; acknowledged hides a
 * completed one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobBatchDto extends BaseDto {
    private String batchType;
    private String batchName;
    private String status;
    private String action;
    /**
     * A primitive, so a body without this field reads as false and the batch stays shown.
     */
    private boolean acknowledged;
    /**
     * Each element is a JobDto subtype, chosen on the wire by its jobType property.
     */
    private List<? extends JobDto> jobs;
}
