package com.fendenex.common.protocol.snmp;

/**
 * The kind of SNMP notification a trap sender emits: a version 1 trap, a version 2c/3 trap, or an
 * inform, which the receiver acknowledges.
 */
public enum NotificationType {
	/**
	 * Only INFORM is answered. Both trap kinds are sent without any acknowledgement.
	 */
	V1_TRAP, TRAP, INFORM
}
