package com.fendenex.environet.evo.security;

import java.security.Principal;

import lombok.Getter;

/**
 * A role of the signed-in user; the container's JAAS realm reads these as the user's roles.
 */
@Getter
public class RolePrincipal implements Principal {

	private final String name;

	public RolePrincipal(String name) {
		this.name = name;
	}
}
