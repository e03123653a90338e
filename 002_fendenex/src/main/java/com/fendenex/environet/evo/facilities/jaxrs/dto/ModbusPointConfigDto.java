/*
 * Holds one Modbus point's address and bit-field settings; Lombok @Data supplies accessors and
 * JAXB reads fields directly.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ModbusDataType;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusPointConfigDto {

    @Size(max = 255, message = "{MODBUS_ADDRESS_INVALID_LENGTH}")
    private String dataAddressValue;

    private String dataAddressType;

    private String regStatusNrType;

    private ModbusDataType dataType;

    private Integer beginningBit;

    private Integer numberOfBits;

    private Integer bitNumber;

}
