package com.fendenex.common;

/**
 * What a user may do: only read, read and acknowledge alarms, or read and write.
 */
public enum UserPermission {
	/**
	 * Every constant allows reading; the last two add acknowledging or writing.
	 */
	READ_ONLY,
	READ_ACK,
	READ_WRITE
}
