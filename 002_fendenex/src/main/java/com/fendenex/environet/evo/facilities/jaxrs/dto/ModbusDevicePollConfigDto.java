package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * One entry of a Modbus TCP gateway device's poll configuration: a block of consecutive
 * registers read together. The entries are learned on the station and stored with the device.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusDevicePollConfigDto {
	private String id;
	@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
	private String name;
	private Boolean enabled;
	private ModbusDataAddressType startAddressType;
	@Size(max = 255, message = "{MODBUS_ADDRESS_INVALID_LENGTH}")
	private String startAddressValue;
	private ModbusPollConfigDataType pollConfigDataType;
	/**
	 * The block runs from the start address over this many consecutive registers.
	 */
	private Integer consecutivePointsToPoll;
	private Integer readGroupSize;
	private Integer readStatusErrorCode;
	private String readStatusErrorDescription;
}
