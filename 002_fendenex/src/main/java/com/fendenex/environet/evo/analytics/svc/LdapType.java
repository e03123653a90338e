package com.fendenex.environet.evo.analytics.svc;

/**
 * Kind of LDAP server an LDAP authentication scheme talks to. Each constant carries the name of
 * the station's config type for that kind (in the "ldap" module), so the type can be written with
 * typeName() and read back with lookup().
 */
public enum LdapType {
	ACTIVE_DIRECTORY("ActiveDirectoryConfig"),
	LDAP_V2("LdapV2Config"),
	LDAP_V3("LdapV3Config");

	private final String typeName;

	LdapType(String typeName) {
		this.typeName = typeName;
	}

	public String typeName() {
		return this.typeName;
	}

	/**
	 * Returns the constant whose config type name equals the given one, or null when none does.
	 */
	public static LdapType lookup(String typeName) {
		// Exact, case-sensitive match; a null or unknown type name gives null, which callers must
		// handle.
		LdapType value = null;
		for (LdapType ldapType : LdapType.values()) {
			if (ldapType.typeName().equals(typeName)) {
				value = ldapType;
				break;
			}
		}
		return value;
	}
}
