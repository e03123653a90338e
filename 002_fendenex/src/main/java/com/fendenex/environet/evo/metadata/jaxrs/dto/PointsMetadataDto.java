/*
 * Aggregates counts over many points. Each feedMetadataFromPoint call adds to one counter for the
 * point's value source and one for its data type, and for ENUM points narrows the set of
 * ordinal/value pairs shared by all ENUM points fed so far. That set is copied into the enumValues
 * list whenever getEnumValues runs, which feedMetadataFromPoint calls after each ENUM point. JAXB
 * reads the fields directly, and Lombok generates the remaining accessors.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.EnumValuesUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointsMetadataDto {
    /**
     * Only these two Modbus data address types count toward modbusRegTypePoints, matched
     * case-sensitively.
     */
    public static final String ADDRESS_TYPE_HEX = "HEX";
    public static final String ADDRESS_TYPE_DECIMAL = "DECIMAL";

    private int snmpPoints;
    private int modbusPoints;
    private int bacnetPoints;
    private int numericPoints;
    private int numericBitsPoints;
    private int booleanPoints;
    private int registerBitPoints;
    private int enumPoints;
    private int stringPoints;
    private int modbusRegTypePoints;
    /**
     * JAXB access is field-based, so this list, not the getter, is what gets serialized; it
     * matches enumValuesSet only after getEnumValues has run.
     */
    private List<EnumValue> enumValues = new ArrayList<>();

    /**
     * Map.Entry equality compares key and value, so two points share an entry only when both the
     * ordinal and the text match.
     */
    protected Set<Map.Entry<Integer, String>> enumValuesSet = new HashSet<>();

    public void setEnumValues(List<EnumValue> newEnumValues) {
        enumValues = newEnumValues;
    }

    /**
     * When the set is non-empty, the list is cleared in place and refilled with one EnumValue per
     * entry, in HashSet iteration order. When the set is empty, the list is returned untouched, so
     * values given to setEnumValues survive.
     */
    public List<EnumValue> getEnumValues() {
        if (!enumValuesSet.isEmpty()) {
            enumValues.clear();

            List<EnumValue> retainedValues = new ArrayList<>();

            for (Map.Entry<Integer, String> enumValue : enumValuesSet) {
                EnumValue value = new EnumValue();
                value.setOrdinal(enumValue.getKey());
                value.setValue(enumValue.getValue());

                retainedValues.add(value);
            }

            enumValues.addAll(retainedValues);
        }

        return enumValues;
    }

    public void feedMetadataFromPoint(PointDto pointDto) {
        // Value sources other than the three listed here, and point types other than the six
        // below, add to no counter.
        switch (pointDto.getProxyConfig().getValueSource()) {
            case SNMP:
                snmpPoints++;
                break;
            case BACNET:
                bacnetPoints++;
                break;
            case MODBUS:
                modbusPoints++;
                // The Modbus config is read only for MODBUS points.
                if (ADDRESS_TYPE_HEX.equals(pointDto.getModbusConfig().getDataAddressType())
                    || ADDRESS_TYPE_DECIMAL.equals(pointDto.getModbusConfig().getDataAddressType())) {
                    modbusRegTypePoints++;
                }
                break;
        }

        switch (pointDto.getType()) {
            case NUMERIC:
                numericPoints++;
                break;
            case NUMERIC_BITS:
                numericBitsPoints++;
                break;
            case BOOLEAN:
                booleanPoints++;
                break;
            case ENUM:
                enumPoints++;
                Map<Integer, String> pointEnums = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
                // This keeps only the enum entries common to every ENUM point fed so far. For
                // example, {0=Off,1=On} followed by {0=Off,2=Auto} leaves {0=Off}. Once the
                // intersection is empty it stays empty, and so does the list.
                if (enumPoints == 1) {
                    enumValuesSet.addAll(pointEnums.entrySet());
                } else {
                    enumValuesSet.retainAll(pointEnums.entrySet());
                }
                // Needed because getEnumValues leaves the list untouched when the set is empty.
                if (enumValuesSet.isEmpty()) {
                    enumValues.clear();
                }
                getEnumValues(); // just to be sure the current metadata.enumValueSet has been flushed to the metadata.enumValues list
                break;
            case STRING:
                stringPoints++;
                break;
            case REGISTER_BIT:
                registerBitPoints++;
                break;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class EnumValue {
        private int ordinal;
        private String value;
    }
}
