/*
 * Holds one network's SNMP settings (version, transport, community string, v3 credentials and trap
 * behaviour) for JAXB binding, with Lombok generating accessors and Bean Validation limiting
 * string lengths.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class SnmpNetworkConfigDto {
    private SnmpVersion version;
    private SnmpTransport transport;

    @Size(max = 255, message = "{PING_OIDS_INVALID_LENGTH}")
    private String pingOids;

    @Size(max = 255, message = "{MIB_FILE_INVALID_LENGTH}")
    private String mibFile;

    @Size(max = 255, message = "{COMMUNITY_STRING_INVALID_LENGTH}")
    private String communityString;

    @Size(max = 255, message = "{V3_USER_NAME_INVALID_LENGTH}")
    private String v3UserName;
    private SnmpV3Authentication v3AuthProtocol;

    @Size(max = 255, message = "{V3_AUTH_PASSWORD_INVALID_LENGTH}")
    private String v3AuthPassword;
    /**
     * The primitive boolean defaults to false when absent, so "not set" and "false" look the same
     * here.
     */
    private boolean v3AuthPasswordSet;
    private SnmpV3Privacy v3PrivacyProtocol;

    @Size(max = 255, message = "{V3_PRIVACY_PASSWORD_INVALID_LENGTH}")
    private String v3PrivacyPassword;
    private boolean v3PrivacyPasswordSet;

    /**
     * Boxed Boolean fields can stay null, unlike the primitive password flags.
     */
    private Boolean trapsEnabled;
    private Boolean forcePollOnTrap;

    @Valid
    private AlarmClassDto trapAlarmClass;
}
