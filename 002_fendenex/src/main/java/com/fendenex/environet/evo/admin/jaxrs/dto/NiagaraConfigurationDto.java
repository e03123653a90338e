package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's SNMP network and trap receiver settings. On update, fields left null keep their
 * current value. The v3 protocols are the names of SnmpV3Authentication and SnmpV3Privacy
 * constants; the passwords are only sent, never read back.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraConfigurationDto {
	/**
	 * Boxed, so an omitted flag or number stays null and keeps its setting rather than becoming
	 * false or 0.
	 */
	private Boolean snmpEnabled;
	private Boolean trapsEnabled;
	private Integer trapsPort;
	private Integer trapsThreads;
	private String trapsV3UserName;
	private String trapsV3AuthProtocol;
	private String trapsV3AuthPassword;
	private String trapsV3PrivProtocol;
	private String trapsV3PrivPassword;
}
