package com.fendenex.common;

/**
 * How a station user signs in: with a password checked by digest authentication, or through LDAP.
 */
public enum AuthenticationScheme {
	DIGEST,
	LDAP
}
