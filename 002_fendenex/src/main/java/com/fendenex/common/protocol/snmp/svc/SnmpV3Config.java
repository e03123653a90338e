/*
 * The SNMP v3 user of a session, carried in SnmpConfig.snmpV3Parameters.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;

import lombok.Data;

/**
 * The SNMP v3 user of a session.
 */
@Data
public class SnmpV3Config {
	private String userName;
	/**
	 * Defaults to noAuthNoPriv and is set apart from the two protocol fields below.
	 */
	private SnmpV3SecurityLevel securityLevel = SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
	private SnmpV3Authentication authProtocol;
	private String authPassword;
	private SnmpV3Privacy privacyProtocol;
	private String privacyPassword;
}
