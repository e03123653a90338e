package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station and the host it runs on, as read from the station's platform service, and the
 * users logged in to it. On update only the station name, the unit conversion and the action
 * are used; action is the name of an Action constant, compared without regard to case.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class StationDto {
	private String stationId;
	private String stationUrl;
	private String stationName;
	/**
	 * Example: restart, Restart and RESTART all select Action.RESTART.
	 */
	private String action;
	private UnitConversion unitConversion;
	/**
	 * This field and all below it describe the host or the session and are ignored on update.
	 */
	private String host;
	private String hostId;
	private String niagaraVersion;
	private String environetVersion;
	private String model;
	private String locale;
	private Date systemDate;
	private String timeZone;
	private String timezoneDayModeSupport;
	private String javaVmName;
	private String javaVmVendor;
	private String javaVmVersion;
	private String osArch;
	private String osName;
	private String osVersion;
	private Integer numCpus;
	private Integer currentCpuUsage;
	private Integer overallCpuUsage;
	private Long totalPhysicalMemory;
	private Long freePhysicalMemory;
	private String engineWatchdogPolicy;
	/** Milliseconds. */
	private Long engineWatchdogTimeout;
	private Boolean stationAutosaveEnabled;
	/** Milliseconds. */
	private Long stationAutosaveFrequency;
	private Integer stationSaveBackupCount;
	private String localDaemonAccess;
	private Integer localDaemonPort;
	private Boolean allowStationRestart;
	private List<LoggedInUser> loggedInUsers;

	public enum Action {
		RESTART,
		SAVE,
		KILL
	}

	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class LoggedInUser {
		private String username;
		private Date lastLoginTime;
		private String application;
		private String address;
	}
}
