package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

/**
 * Turns a device's network configuration into the settings of an SNMP session with it.
 */
public class SnmpConfigService {

    /**
     * Only static methods; not meant to be instantiated.
     */
    private SnmpConfigService() {
    }

    /**
     * Port, timeout and retries come from the network config when set; the community string is
     * used for reading and writing; a v3 device gets its user, protocols, passwords and the
     * security level they imply. Returns null for a config without SNMP settings.
     */
    public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(NetworkConfigDto networkConfigDto) {
        if (networkConfigDto == null || networkConfigDto.getSnmpConfig() == null) {
            return null;
        }
        SnmpNetworkConfigDto snmpNetworkConfig = networkConfigDto.getSnmpConfig();
        SnmpConfig snmpConfig = new SnmpConfig();
        // An unset port, timeout or retry count leaves SnmpConfig's own value in place.
        if (networkConfigDto.getPort() != null) {
            snmpConfig.setPort(networkConfigDto.getPort());
        }
        if (networkConfigDto.getResponseTimeout() != null) {
            snmpConfig.setTimeout(networkConfigDto.getResponseTimeout());
        }
        if (networkConfigDto.getRetryCount() != null) {
            snmpConfig.setRetryCount(networkConfigDto.getRetryCount());
        }
        // Likewise an unset transport leaves SnmpConfig's own value.
        if (snmpNetworkConfig.getTransport() != null) {
            snmpConfig.setTransport(snmpNetworkConfig.getTransport());
        }
        snmpConfig.setSnmpVersion(snmpNetworkConfig.getVersion());
        // The one community string serves for both reads and writes.
        snmpConfig.setReadCommunity(snmpNetworkConfig.getCommunityString());
        snmpConfig.setWriteCommunity(snmpNetworkConfig.getCommunityString());
        // Community strings are set for V3 too; v3 parameters are added only for V3.
        if (snmpNetworkConfig.getVersion() == SnmpVersion.V3) {
            SnmpV3Config v3Config = new SnmpV3Config();
            v3Config.setUserName(snmpNetworkConfig.getV3UserName());
            v3Config.setAuthProtocol(snmpNetworkConfig.getV3AuthProtocol());
            v3Config.setAuthPassword(snmpNetworkConfig.getV3AuthPassword());
            v3Config.setPrivacyProtocol(snmpNetworkConfig.getV3PrivacyProtocol());
            v3Config.setPrivacyPassword(snmpNetworkConfig.getV3PrivacyPassword());
            // Derived from the whole network config, so the level follows which protocols and
            // passwords are present.
            v3Config.setSecurityLevel(SnmpV3SecurityLevel.fromSnmpNetworkConfig(snmpNetworkConfig));
            snmpConfig.setSnmpV3Parameters(v3Config);
        }
        return snmpConfig;
    }
}
