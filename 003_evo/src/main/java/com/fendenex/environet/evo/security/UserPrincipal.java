package com.fendenex.environet.evo.security;

import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.security.Principal;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user: name and password given at sign-in, the session id the Niagara station
 * issued for them, and the station's user record.
 */
@Getter
@Setter
public class UserPrincipal implements Principal {

	private String name;
	private String password;
	/**
	 * Null until the station has issued a session and it is set after sign-in.
	 */
	private String niagaraSessionId;
	private UserDto niagaraUser;

	public UserPrincipal(String name, String password) {
		this.name = name;
		this.password = password;
	}
}
