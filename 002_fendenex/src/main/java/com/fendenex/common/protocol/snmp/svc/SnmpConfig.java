package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import lombok.Data;

/**
 * The settings of an SNMP session. Two configs are equal when every setting is, so a changed
 * config can be told apart from the one a connection was opened with.
 */
@Data
public class SnmpConfig {
	/**
	 * Defaults are the standard agent port 161 over UDP, a 3000 ms timeout and no retries;
	 * snmpVersion has none.
	 */
	private int port = 161;
	private SnmpTransport transport = SnmpTransport.UDP;
	private SnmpVersion snmpVersion;
	private String readCommunity;
	private String writeCommunity;
	private SnmpV3Config snmpV3Parameters;
	/** milliseconds */
	private long timeout = 3000;
	private int retryCount = 0;
}
