package com.fendenex.common.protocol.snmp;

/**
 * The transport an SNMP session runs over. The lower-cased name is the address prefix snmp4j
 * expects, e.g. "udp:host/161".
 */
public enum SnmpTransport {
	/**
	 * The snmp4j address parser accepts only udp, tcp and tls prefixes.
	 */
	UDP, TCP
}
