/*
 * Holds a shared note text; the private constructor blocks instantiation.
 */
package com.fendenex.common.util;

public class MultiserverUtil {

	public static final String ACKNOWLEDGED_REMOTELY_NOTE = "Acknowledged remotely";

	private MultiserverUtil() {}

}
