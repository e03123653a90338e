/*
 * The SNMP v3 privacy protocols; one other than NONE, with authentication, yields authPriv.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpV3Privacy {
	NONE, AES128, AES192, AES256, DES, TRIPLE_DES
}
