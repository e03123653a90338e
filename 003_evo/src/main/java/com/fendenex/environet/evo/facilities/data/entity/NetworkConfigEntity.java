/*
 * Persists one network's connection and polling settings as a network_config row. SNMP, Modbus and
 * BACnet settings live in separate rows, each held one-to-one with full cascade and orphan
 * removal. Saving or deleting this entity therefore saves or deletes them, and replacing or
 * nulling one deletes its old row. Per-device Modbus poll settings are a unidirectional
 * one-to-many, keyed by network_config_id in the child table.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "network_config")
public class NetworkConfigEntity extends BaseIdentifierEntity {
    /**
     * Stored by constant name, so renaming a NetworkProtocol constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private NetworkProtocol networkProtocol;
    private String macAddress;
    private String ipAddress;
    private Integer port;
    /**
     * Primitive, so it defaults to false and cannot hold null, unlike pollEnabled below.
     */
    private boolean secureConnectionEnabled;
    /**
     * No cascade is set, so the alarm class must already be persisted, and several network configs
     * may share one.
     */
    @ManyToOne
    @JoinColumn(name = "alarm_class_id")
    private AlarmClassEntity alarmClass;

    private Boolean pollEnabled;

    private Long pollFrequency;

    /**
     * Number of times to retry sending a message to one of the connected devices
     */
    private Integer retryCount;

    private Long responseTimeout;

    /**
     * SNMP Specific configuration
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "snmp_network_config_id")
    private SnmpNetworkConfigEntity snmpConfig;

    /**
     * Modbus Specific configuration
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "modbus_network_config_id")
    private ModbusNetworkConfigEntity modbusConfig;

    /**
     * BACnet Specific configuration
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "bacnet_network_config_id")
    private BacnetNetworkConfigEntity bacnetConfig;

    /**
     * The configuration for each Modbus device
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id")
    private List<ModbusDevicePollConfigEntity> modbusDevicePollConfigs;
}
