package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.common.protocol.snmp.NotificationType;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's SNMP trap recipient: where the station's alarms are sent as traps or informs.
 * Null v3 passwords leave the stored ones unchanged.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class TrapSenderDto {
	/**
	 * Boxed, so a field left out of the request arrives as null instead of false or 0.
	 */
	private Boolean enabled;
	private String ipAddress;
	private Integer port;
	private String community;
	/** Milliseconds. */
	private Long timeout;
	private SnmpVersion version;
	private NotificationType notificationType;
	private String v3UserName;
	/**
	 * Typed enums here, where NiagaraConfigurationDto holds the same protocols as constant names
	 * in text.
	 */
	private SnmpV3Authentication v3AuthProtocol;
	private String v3AuthPassword;
	private SnmpV3Privacy v3PrivProtocol;
	private String v3PrivPassword;
}
