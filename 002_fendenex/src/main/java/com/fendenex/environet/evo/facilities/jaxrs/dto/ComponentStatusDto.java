package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The status of a component: its overall status and, per status, how many of its parts (points,
 * or components in a roll-up) are in it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ComponentStatusDto {
	/** UNKNOWN until set, so a dto with no counts still has an overall status. */
	private ComponentStatus overall = ComponentStatus.UNKNOWN;
	private int alarmCount;
	private int warningCount;
	private int infoCount;
	private int faultCount;
	private int downCount;
	private int maintenanceCount;
	private int disabledCount;
	private int normalCount;
	private int unknownCount;

	/**
	 * The sum of all counts.
	 */
	public int getTotalCount() {
		// Computed on each call, so it cannot drift from the counts. Example: 2 alarm, 1 fault and
		// 5 normal give 8. The int sum wraps past Integer.MAX_VALUE.
		return alarmCount + warningCount + infoCount + faultCount + downCount + maintenanceCount
				+ disabledCount + normalCount + unknownCount;
	}
}
