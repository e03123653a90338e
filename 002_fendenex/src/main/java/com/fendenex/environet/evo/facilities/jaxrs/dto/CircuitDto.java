/*
 * Carries one electrical circuit between the REST layer and its clients as a Lombok data bean that
 * JAXB serializes field by field. Identity and location fields, links to related device,
 * collection, rack, feed and tenant objects, three per-phase breakdowns and one measurement point
 * per electrical quantity travel together in one object.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CircuitType;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors, and because callSuper is true, equality and hash codes also
 * include the fields inherited from BaseDto.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class CircuitDto extends BaseDto {

  /**
   * A name longer than 255 characters fails validation, with the message resolved from the
   * NAME_INVALID_LENGTH key.
   */
  @Size(max=255, message = "{NAME_INVALID_LENGTH}")
  private String name;
  private String path;
  private String collectionId;
  private CollectionDto collection;
  private ComponentStatusDto status;
  private Phase phase;
  private Boolean isInput;
  private CircuitType circuitType;
  private Integer position;
  private String positionLabel;
  private DeviceDto device;
  private String deviceId;
  private CircuitPhaseDto phaseA;
  private CircuitPhaseDto phaseB;
  private CircuitPhaseDto phaseC;
  @Valid
  private PointDto amps;
  @Valid
  private PointDto ampsN;
  @Valid
  private PointDto ampsEarth;
  @Valid
  private PointDto ampsDemand;
  @Valid
  private PointDto ampsDemandMax;
  @Valid
  private PointDto ampsMax;
  @Valid
  private PointDto ampsAvg;
  @Valid
  private PointDto ampsUnbalance;
  @Valid
  private PointDto breakerSize;
  @Valid
  private PointDto loadPercent;
  @Valid
  private PointDto voltsLn;
  @Valid
  private PointDto voltsLl;
  @Valid
  private PointDto voltsLnAvg;
  @Valid
  private PointDto voltsLlAvg;
  @Valid
  private PointDto voltsUnbalance;
  @Valid
  private PointDto pf;
  @Valid
  private PointDto phaseAngle;
  @Valid
  private PointDto kw;
  @Valid
  private PointDto kwDemand;
  @Valid
  private PointDto kwDemandMax;
  @Valid
  private PointDto kwMax;
  @Valid
  private PointDto kwh;
  @Valid
  private PointDto kva;
  @Valid
  private PointDto kvar;
  @Valid
  private PointDto frequency;
  private RackDto rack;
  private RackFeedDto rackFeed;
  private TenantDto tenant;

  /**
   * Holds the subset of readings kept for a single phase; it has no superclass, so its equality
   * compares only these fields.
   */
  @Data
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class CircuitPhaseDto {
    private PointDto amps;
    private PointDto loadPercent;
    private PointDto voltsLn;
    private PointDto voltsLl;
    private PointDto pf;
    private PointDto phaseAngle;
    private PointDto kw;
    private PointDto kwh;
    private PointDto kva;
    private PointDto kvar;
    private PointDto frequency;
  }
}
