package com.fendenex.environet.evo.analytics.svc;

/**
 * How an LDAP v3 connection authenticates. Each constant carries the tag of the station's
 * authentication mechanism enum, so the two enums map onto each other by tag().
 */
public enum AuthenticationMechanism {
	NONE("none"),
	SIMPLE("simple"),
	DIGEST_MD5("digestMd5");

	private final String tag;

	AuthenticationMechanism(String tag) {
		this.tag = tag;
	}

	public String tag() {
		return this.tag;
	}

	/**
	 * Returns the constant with the given tag, or null when none has it.
	 */
	public static AuthenticationMechanism lookup(String tag) {
		// Exact, case-sensitive match on the tag; a null or unknown tag gives null, e.g.
		// "digestmd5" finds nothing.
		AuthenticationMechanism value = null;
		for (AuthenticationMechanism mechanism : AuthenticationMechanism.values()) {
			if (mechanism.tag().equals(tag)) {
				value = mechanism;
				break;
			}
		}
		return value;
	}
}
