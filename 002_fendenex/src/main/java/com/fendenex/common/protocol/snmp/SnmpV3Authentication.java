/*
 * The SNMP v3 authentication protocols; NONE yields the noAuthNoPriv security level.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpV3Authentication {
	NONE, MD5, SHA1
}
