package com.fendenex.common.protocol.snmp;

import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

public enum SnmpV3SecurityLevel {
	NO_AUTH_NO_PRIV, AUTH_NO_PRIV, AUTH_PRIV;

	/**
	 * The network config carries no level of its own, so it follows from the protocols chosen:
	 * no authentication gives noAuthNoPriv (privacy needs authentication), authentication without
	 * privacy gives authNoPriv, and both give authPriv.
	 */
	public static SnmpV3SecurityLevel fromSnmpNetworkConfig(SnmpNetworkConfigDto snmpConfig) {
		// A null config, or a null or NONE authentication protocol, stays noAuthNoPriv whatever
		// privacy protocol is set.
		SnmpV3SecurityLevel level = NO_AUTH_NO_PRIV;
		if (snmpConfig != null && snmpConfig.getV3AuthProtocol() != null
				&& snmpConfig.getV3AuthProtocol() != SnmpV3Authentication.NONE) {
			// Privacy that is null or NONE counts as absent and gives authNoPriv.
			if (snmpConfig.getV3PrivacyProtocol() != null && snmpConfig.getV3PrivacyProtocol() != SnmpV3Privacy.NONE) {
				level = AUTH_PRIV;
			} else {
				level = AUTH_NO_PRIV;
			}
		}
		return level;
	}
}
