package com.fendenex.environet.evo.facilities.jaxrs.dto;

import jakarta.validation.Valid;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A component (device, circuit, rack, tenant or group collection) as the station keeps it: its
 * points, its network settings, and the names it shows in alarms and histories. The id is the
 * collection id. Null point lists leave the station's points as they are; child components are
 * created or updated with their parent.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraComponentDto {
	/**
	 * The collection id, the same value the points of this component carry as
	 * PointDto.collectionId.
	 */
	private String id;
	private String parentComponentId;
	private String name;
	private Boolean enabled;
	/** The name alarms of this component show as their source. */
	private String alarmSourceName;
	private String locationName;
	private String deviceName;
	private String circuitName;
	private String rackName;
	private String tenantName;
	private String tenantId;
	private String groupPath;
	/**
	 * Only checked when network settings are sent; null passes validation.
	 */
	@Valid
	private NetworkConfigDto networkConfig;
	private List<PointDto> inputPoints;
	private List<PointDto> outputPoints;
	private List<NiagaraComponentDto> childComponents;
}
