/*
 * Holds one SNMP point's OID, data type and normal-range settings for JAXB, with length-checked
 * strings.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.SnmpDataType;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class SnmpPointConfigDto {
    @Size(max = 255, message = "{SNMP_OID_INVALID_LENGTH}")
    private String oid;
    private SnmpDataType dataType;

    @Size(max = 255, message = "{NORMAL_RANGE_MAX_INVALID_LENGTH}")
    private String normalRangeMax;

    @Size(max = 255, message = "{NORMAL_RANGE_MIN_INVALID_LENGTH}")
    private String normalRangeMin;
    /**
     * The boxed Long may be null when no limit is sent.
     */
    private Long outOfNormalLimit;
}
