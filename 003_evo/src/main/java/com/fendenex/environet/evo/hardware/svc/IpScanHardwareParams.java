/*
 * Holds the settings for scanning hardware at target addresses: network protocol and port, plus
 * SNMP version, transport, community, user credentials and security protocols, with Lombok's @Data
 * generating accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import lombok.Data;

@Data
public class IpScanHardwareParams {
    private String targetIps;
    private NetworkProtocol networkProtocol;
    private int port;
    private SnmpVersion snmpVersion;
    private SnmpTransport transport;
    /**
     * Boxed, so an unset timeout stays null, while an unset port reads as 0.
     */
    private Long timeout;
    private String readCommunity;
    private String snmpUserName;
    private SnmpV3Authentication authProtocol;
    private String authPassword;
    private SnmpV3Privacy privacyProtocol;
    private String privacyPassword;
}
