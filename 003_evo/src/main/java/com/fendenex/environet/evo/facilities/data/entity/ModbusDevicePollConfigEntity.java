/*
 * JPA entity for the "modbus_device_poll_config" table, holding the settings of one Modbus poll:
 * start address type and value, data type, number of consecutive points and read group size, along
 * with a read status error code and description.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "modbus_device_poll_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusDevicePollConfigEntity extends BaseIdentifierEntity {
    private String name;
    private Boolean enabled;
    /**
     * Both enums are stored by constant name, so renaming a constant breaks rows that already
     * exist.
     */
    @Enumerated(EnumType.STRING)
    private ModbusDataAddressType startAddressType;
    private String startAddressValue;
    @Enumerated(EnumType.STRING)
    private ModbusPollConfigDataType pollConfigDataType;
    private Integer consecutivePointsToPoll;
    private Integer readGroupSize;
    private Integer readStatusErrorCode;
    private String readStatusErrorDescription;
}
