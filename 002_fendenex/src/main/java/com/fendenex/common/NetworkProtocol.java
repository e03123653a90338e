/*
 * Network protocols with display labels and a lenient string lookup.
 */
package com.fendenex.common;

public enum NetworkProtocol {
	SNMP("SNMP"),
	BACNET("BACnet"),
	MODBUS("Modbus"),
	NIAGARA("Niagara");

	private final String displayName;
	NetworkProtocol(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Null or blank input gives null. The upper-cased input is tried as a constant name first, so
	 * "bacnet" and "BACnet" both give BACNET. Only then is an exact display-name match tried.
	 */
	public static NetworkProtocol lookup(String name) {
		NetworkProtocol protocol = null;
		if (name != null && name.trim().length() > 0) {
			try {
				protocol = Enum.valueOf(NetworkProtocol.class, name.toUpperCase());
			} catch (Exception ex) {
				protocol = null;
			}
			if (protocol == null) {
				for (NetworkProtocol networkProtocol : NetworkProtocol.values()) {
					if (networkProtocol.getDisplayName().equals(name)) {
						protocol = networkProtocol;
						break;
					}
				}
			}
		}
		return protocol;
	}
}
