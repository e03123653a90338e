/*
 * Pairs each Modbus register kind with a lowercase string tag and an integer code, 0 for holding
 * and 1 for input.
 */
package com.fendenex.environet.evo.facilities.svc;

// Modbus register type
public enum ModbusRegType {
    HOLDING("holding", 0),
    INPUT("input", 1);

    private final String tag;
    private final Integer tagInt;

    ModbusRegType(String tag, Integer tagInt) {
        this.tag = tag;
        this.tagInt = tagInt;
    }

    public String tag() {
        return this.tag;
    }

    public Integer tagInt() {
        return this.tagInt;
    }
}
