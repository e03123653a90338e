/*
 * Holds a network connection's protocol settings, polling options and poll statistics. Lombok
 * generates its accessors, equals, hashCode and toString, and JAXB binds it by fields. Size limits
 * cap the MAC and IP strings at 255 characters and report the given message keys.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkConfigDto {
	private String id;
	private NetworkProtocol networkProtocol;
	@Size(max = 255, message = "{MAC_ADDRESS_INVALID_LENGTH}")
	private String macAddress;
	@Size(max = 255, message = "{IP_ADDRESS_INVALID_LENGTH}")
	private String ipAddress;
	private Integer port;
	/**
	 * Primitive, so it reads false when unset, whereas the boxed poll settings below can stay
	 * null.
	 */
	private boolean secureConnectionEnabled;
	@Valid
	private AlarmClassDto alarmClass;
	private Boolean pollEnabled;
	private Long pollFrequency;
	private Integer retryCount;
	private Long responseTimeout;
	@Valid
	private SnmpNetworkConfigDto snmpConfig;
	@Valid
	private ModbusNetworkConfigDto modbusConfig;
	@Valid
	private BacnetNetworkConfigDto bacnetConfig;
	@Valid
	private List<ModbusDevicePollConfigDto> modbusDevicePollConfigs;
	private Date lastSuccessfulPoll;
	private String averagePoll;
	private String busyTime;
	private String totalPolls;
}
