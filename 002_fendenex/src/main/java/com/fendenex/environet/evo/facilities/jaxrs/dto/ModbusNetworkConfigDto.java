/*
 * Holds a Modbus network's settings as a plain carrier; Lombok @Data generates accessors, equals,
 * hashCode and toString, and JAXB binds the fields directly.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ByteOrder;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusNetworkConfigDto {

    private Integer deviceAddress;

    @Size(max = 255, message = "{MODBUS_PING_ADDRESS_INVALID_LENGTH}")
    private String pingAddress;

    private Integer dataAddressType;

    private ModbusDataType pingAddressDataType;

    private ModbusRegType pingAddressRegType;

    private ByteOrder floatByteOrder;
    private ByteOrder longByteOrder;

    private ProcessMode rxProcessMode;

    private PollConfigAction pollConfigAction;


    /**
     * Nested, so other code refers to it as ModbusNetworkConfigDto.PollConfigAction.
     */
    public static enum PollConfigAction {
        CLEAR,
        OPTIMIZE_POLL_APPEND,
        OPTIMIZE_POLL_REPLACE
    }

}
