package com.fendenex.common.protocol.snmp.svc;

import java.io.IOException;

/**
 * Makes the SNMP connections and holds the rules they share.
 */
public final class SnmpServiceManager {

	private SnmpServiceManager() {
	}

	/**
	 * Opens a session to the agent at ipAddress with the given settings.
	 */
	public static SnmpService make(String ipAddress, SnmpConfig config) throws IOException {
		// Each call opens a new session owned by the caller, who must close it.
		return new Snmp4jSnmpService(ipAddress, config);
	}

	/**
	 * A community string or v3 user name is legal when it is not empty and holds only printable
	 * ASCII characters other than the space.
	 */
	public static boolean nameIsLegal(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Allows '!' through '~' only, so "public" passes while "my community" with its space,
			// or any non-ASCII name, fails.
			if (c <= ' ' || c > '~') {
				return false;
			}
		}
		return true;
	}
}
