package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.AlarmType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One alarm record of the station. The category id is the alarm record's uuid; the names of
 * the device, rack, circuit, location and tenant are display names taken from the device data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class AlarmDto extends BaseDto {
	private String categoryId;
	private String alarmSummaryCategoryId;
	private String collectionId;
	/** The name of an AlarmUtils.AlertState constant. */
	private String alertState;
	private AlarmType alarmType;
	private String source;
	private String sourceState;
	private String fromState;
	private String toState;
	private Date alarmTime;
	private Date normalTime;
	private Date lastUpdateTime;
	/** Milliseconds from the alarm to its return to normal, or to now while it is not normal. */
	private long duration;
	/**
	 * Primitives, so these read false when absent rather than null.
	 */
	private boolean acknowledgementRequired;
	private boolean acknowledged;
	private String acknowledgedBy;
	private Date acknowledgedTime;
	private AlarmClassDto alarmClass;
	private String pointId;
	private String point;
	/**
	 * Display names, not ids; only the tenant also has an id here.
	 */
	private String device;
	private String rack;
	private String circuit;
	private String location;
	private String tenant;
	private String tenantId;
	private String groupPath;
	/**
	 * The value and its limits are held as text, not numbers.
	 */
	private String value;
	private String lowLimit;
	private String highLimit;
	private String message;
	private String instructions;
	private String details;
	private List<Note> notes;

	/**
	 * A note on an alarm. A note sent without a created time is a new one to add.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Note {
		private String createdBy;
		private Date createdTime;
		private String note;
	}
}
