package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import jakarta.validation.Valid;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A maintenance event of the station: a scheduled event, or a task it started. State is a State
 * display name and the recurrence of the schedule a Recurrence constant name, both matched
 * without regard to case. The components are the station's components the event covers, given
 * by their collection ids.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class MaintenanceEventDto extends BaseDto {
	/**
	 * A task's scheduledBy holds this uuid of the scheduled event that started it.
	 */
	private String uuid;
	private String title;
	/**
	 * The display name, e.g. Scheduled, not the constant name SCHEDULED.
	 */
	private String state;
	/** The tag of the station's event type. */
	private String eventType;
	/** For a task: the uuid of the scheduled event that started it. */
	private String scheduledBy;
	private Boolean automaticMode;
	private Date scheduledStart;
	private Date scheduledEnd;
	private Date actualStart;
	private Date actualEnd;
	private String notes;
	@Valid
	private Schedule schedule;
	private Instructions instructions;
	private Email email;
	private List<String> collectionIds;
	private List<NiagaraComponentDto> components;
	/**
	 * The groupable items (devices, racks, ...) of the collections, filled in by the web app for
	 * its clients; never sent to the station.
	 */
	@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
	private List<?> maintenanceItems;

	/**
	 * Each display name differs from its constant name only in case, so matching without regard to
	 * case accepts either.
	 */
	public enum State {
		SCHEDULED("Scheduled"),
		PENDING("Pending"),
		READY("Ready"),
		ACTIVE("Active"),
		COMPLETE("Complete"),
		CLOSED("Closed");

		private final String displayName;

		State(String displayName) {
			this.displayName = displayName;
		}

		/** The state's name as the station writes it. */
		public String displayName() {
			return displayName;
		}
	}

	public enum Recurrence {
		NOW,
		ONCE,
		WEEKLY,
		MONTHLY,
		YEARLY
	}

	/**
	 * When the event runs. Days of week, week of month and month of year are constant names
	 * (e.g. MONDAY, FIRST, JANUARY); a monthly or yearly event runs on a day of the month, or, when
	 * relativeDayOfMonth is set, on the given days of the given week of the month.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Schedule {
		private String recurrence;
		/** The first run, or for repeating events the time of day they run at. */
		private Date startTime;
		/** Milliseconds. */
		private Long duration;
		/** Milliseconds before the start. */
		private Long reminder;
		private List<String> daysOfWeek;
		/**
		 * When true, daysOfWeek and weekOfMonth pick the days and dayOfMonth is not used;
		 * otherwise dayOfMonth gives the day.
		 */
		private Boolean relativeDayOfMonth;
		private Integer dayOfMonth;
		private String weekOfMonth;
		private String monthOfYear;
	}

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Instructions {
		private String process;
		private String personnel;
		private String tools;
		private List<String> userLinks;
	}

	/**
	 * The e-mail sent for the event. Subject and body are formats the station fills in.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Email {
		private String from;
		private String recipients;
		private String subject;
		private String body;
	}
}
