package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import jakarta.validation.constraints.Size;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Fields shared by devices and racks: naming, where they are, who looks after them, their
 * collection of points with its status and key points, and the groups they are in. The path is
 * the location's name and the device's name joined by "/".
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseDeviceDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	@Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
	private String description;
	/**
	 * E.g. location "Lab" and device "Pump1" give "Lab/Pump1".
	 */
	private String path;
	private DeviceType deviceType;
	private String make;
	private String serialNumber;
	private LocationDto location;
	private String locationDetail;
	private ContactDto contact;
	private String collectionId;
	private ComponentStatusDto status;
	/**
	 * The key points; each may be null.
	 */
	private PointDto kpi1;
	private PointDto kpi2;
	private PointDto kpi3;
	private List<String> groupIds;
	/** The id of the job batch started for the device (e.g. to validate its points), if any. */
	private String jobBatchId;
}
