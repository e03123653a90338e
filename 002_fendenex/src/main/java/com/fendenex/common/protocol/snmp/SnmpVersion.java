/*
 * Maps SNMP protocol versions to their numbers 1, 2 and 3; V1 and V2C use community
 * authentication, and lookup returns null for any other number.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpVersion {

	V1(1), V2C(2), V3(3);

	private final int version;

	private SnmpVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public boolean isCommunityAuth() {
		return equals( V1 ) || equals( V2C );
	}

	public static SnmpVersion lookup(int number) {
		SnmpVersion value = null;
		for(SnmpVersion snmpVersion : SnmpVersion.values()) {
			if(snmpVersion.getVersion() == number) {
				value = snmpVersion;
				break;
			}
		}
		return value;
	}

}
