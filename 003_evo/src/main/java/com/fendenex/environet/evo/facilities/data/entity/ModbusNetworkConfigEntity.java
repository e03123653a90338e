/*
 * Holds Modbus-specific network settings in the modbus_network_config table, owned one-to-one by
 * NetworkConfigEntity, which cascades saves and deletes to it. Lombok generates accessors, and
 * equals and hashCode include the inherited fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ByteOrder;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "modbus_network_config")
public class ModbusNetworkConfigEntity extends BaseIdentifierEntity {
    private Integer deviceAddress;
    private String pingAddress;
    /**
     * Each enum column here stores the constant name, so renaming a constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ModbusDataType pingAddressDataType;
    @Enumerated(EnumType.STRING)
    private ModbusRegType pingAddressRegType;
    /**
     * Float and long values each have their own byte order setting.
     */
    @Enumerated(EnumType.STRING)
    private ByteOrder floatByteOrder;
    @Enumerated(EnumType.STRING)
    private ByteOrder longByteOrder;
    @Enumerated(EnumType.STRING)
    private ProcessMode rxProcessMode;
}
