package com.fendenex.environet.evo;

import com.fendenex.environet.evo.security.UserPrincipal;

/**
 * Holds the user principal of the current thread: request filters and the login module set it,
 * and services read it to act as that user. Threads started from a thread (job batches) inherit
 * its principal.
 */
public class EvoContext {

	/**
	 * An inheritable thread-local: a thread copies its starter's principal when it is created. A
	 * thread keeps whatever value was last set until it is set or reset again.
	 */
	private static final ThreadLocal<UserPrincipal> userPrincipal = new InheritableThreadLocal<>();

	public static UserPrincipal getUserPrincipal() {
		return userPrincipal.get();
	}

	public static void setUserPrincipal(UserPrincipal principal) {
		userPrincipal.set(principal);
	}

	/**
	 * Replaces the principal by an anonymous one (no name, no Niagara user or session), so that a
	 * request without a signed-in user still finds a principal.
	 */
	public static void resetUserPrincipal() {
		userPrincipal.set(new UserPrincipal(null, null));
	}
}
