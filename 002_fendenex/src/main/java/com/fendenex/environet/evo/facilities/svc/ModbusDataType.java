package com.fendenex.environet.evo.facilities.svc;

// Modbus data type of a point or ping address
public enum ModbusDataType {
    /**
     * The tag names the station's Modbus data type.
     */
    INTEGER_TYPE("integer");

    private final String tag;

    ModbusDataType(String tag) {
        this.tag = tag;
    }

    /**
     * Send tag, not name(), when writing the type to the station.
     */
    public String tag() {
        return this.tag;
    }
}
