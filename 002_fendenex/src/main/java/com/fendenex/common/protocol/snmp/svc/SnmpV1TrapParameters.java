package com.fendenex.common.protocol.snmp.svc;

import lombok.Data;

/**
 * The header fields of an SNMP v1 trap PDU.
 */
@Data
public class SnmpV1TrapParameters {
	private String agentAddress;
	private String enterpriseOID;
	/**
	 * Generic codes run 0 to 6; the specific id counts when generic is 6, enterpriseSpecific.
	 */
	private int genericTrapId;
	private int specificTrapId;
	/** sysUpTime in hundredths of a second */
	private long timestamp;
}
