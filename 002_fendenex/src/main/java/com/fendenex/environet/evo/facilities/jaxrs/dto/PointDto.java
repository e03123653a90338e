package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.PointParentType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A point: a value of a device, circuit, rack, tenant or group, read from the station. The
 * collection id is the id of the collection that holds it; the point path is the names of its
 * parents and its own name joined by "/".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class PointDto extends BaseDto {
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	private String collectionId;
	/**
	 * Example: point kW of device Dev1 gives Dev1/kW; renaming any parent changes the path.
	 */
	private String pointPath;
	private PointParentType pointParentType;
	private PointType type;
	private SystemUnits units;
	private Integer precision;
	/** For enum points, the "ordinal=name" pairs of the enum. */
	private String enumValues;
	private Boolean enabled;
	private Boolean writable;
	private Boolean propagateErrors;
	private ElectricalProperty electricalProperty;
	private ValueConfidence confidence;
	private String gddId;
	private String liveValue;
	/** Whether liveValue is to be written to the point. */
	private Boolean setLiveValue;
	private ComponentStatus status;
	private String faultCause;

	private DeviceDto device;
	private CircuitDto circuit;
	private RackDto rack;
	private TenantDto tenant;
	private GroupDto group;
	private LocationDto location;

	@Valid
	private ProxyConfig proxyConfig;
	@Valid
	private AlarmConfig alarmConfig;
	/**
	 * Warnings reuse AlarmConfig, so forceEnableAlarms works the same way for them.
	 */
	@Valid
	private AlarmConfig warningConfig;
	@Valid
	private HistoryConfig historyConfig;
	@Valid
	private SnmpPointConfigDto snmpConfig;
	@Valid
	private ModbusPointConfigDto modbusConfig;
	@Valid
	private BacnetPointConfigDto bacnetConfig;

	/**
	 * Where the point's value comes from and how the raw value is converted.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ProxyConfig {
		private PointValueSource valueSource;
		/** The formula of a derived (calculated) point. */
		private String derivedFormula;
		/** The point a proxied value is read from. */
		private PointDto proxyPoint;
		private ValueConversion valueConversion;
		private Double valueOffset;
		private Double valueScale;
		/** The device's last successful poll, for points read by polling. */
		private Date lastSuccessfulPoll;
	}

	/**
	 * An alarm (or warning) extension of the point. Limits are strings so that "Infinity" and
	 * "-Infinity" can be given; alarmValues are the values that alarm for non-numeric points.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AlarmConfig {
		private Boolean enabled;
		private List<String> alarmValues;
		private Boolean lowLimitEnabled;
		private String lowLimit;
		private Boolean highLimitEnabled;
		private String highLimit;
		private Double deadband;
		/** Milliseconds. */
		private Long timeDelay;
		private AlarmClassDto alarmClass;
		private String alarmMessage;
		private String normalMessage;
		private String instructions;

		/**
		 * Turns the alarm on when it is not on but is configured: a numeric point has a limit
		 * enabled, any other point has alarm values.
		 *
		 * @return true when this call turned the alarm on
		 */
		public boolean forceEnableAlarms(boolean isNumeric) {
			// An alarm already on is left as it is and reported as not turned on by this call.
			if (Boolean.TRUE.equals(enabled)) {
				return false;
			}
			// Null flags count as off. A numeric point looks only at the limit flags, any other
			// point only at alarmValues.
			boolean configured = isNumeric
					? Boolean.TRUE.equals(lowLimitEnabled) || Boolean.TRUE.equals(highLimitEnabled)
					: alarmValues != null && !alarmValues.isEmpty();
			if (configured) {
				enabled = Boolean.TRUE;
			}
			// Returns true exactly when enabled was just set. An explicit FALSE is overridden too:
			// numeric, enabled FALSE and highLimitEnabled TRUE gives TRUE and returns true.
			return configured;
		}
	}

	/**
	 * The history extension of the point.
	 */
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class HistoryConfig {
		private Boolean enabled;
		/** Milliseconds. */
		private Long forceInterval;
		/** A number as text, the change that makes a change-of-value history record a value. */
		private String changeTolerance;
		private Integer recordCapacity;
		private Boolean unlimitedRecordCapacity;

		/** The station's services read the flag under this name. */
		public Boolean isEnabled() {
			// Boxed, so it returns null when the flag is unset; unboxing that result throws
			// NullPointerException.
			return enabled;
		}
	}
}
