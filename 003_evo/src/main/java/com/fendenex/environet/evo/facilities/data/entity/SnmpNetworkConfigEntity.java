/*
 * Maps one row of the snmp_network_config table to SNMP polling and trap settings: protocol
 * version, transport, community or v3 credentials, and the alarm class used for traps. Lombok
 * generates the accessors, and equality and hash code also include the fields inherited from
 * BaseIdentifierEntity.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "snmp_network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class SnmpNetworkConfigEntity extends BaseIdentifierEntity {

    /**
     * The enum is stored as its constant name, so renaming a constant stops existing rows from
     * mapping; the same holds for the other enumerated fields below.
     */
    @Enumerated(EnumType.STRING)
    private SnmpVersion version;

    @Enumerated(EnumType.STRING)
    private SnmpTransport transport;

    private String pingOids;

    private String mibFile;

    private String communityString;

    private String v3UserName;

    @Enumerated(EnumType.STRING)
    private SnmpV3Authentication v3AuthProtocol;

    private String v3AuthPassword;

    @Enumerated(EnumType.STRING)
    private SnmpV3Privacy v3PrivacyProtocol;

    private String v3PrivacyPassword;

    private Boolean trapsEnabled;

    private Boolean forcePollOnTrap;

    /**
     * Each config points to at most one alarm class through the trap_alarm_class_id column, while
     * one alarm class may be shared by many configs.
     */
    @ManyToOne
    @JoinColumn(name = "trap_alarm_class_id")
    private AlarmClassEntity trapAlarmClass;

}
