/*
 * Pairs each Modbus status kind with a lowercase string tag and an integer code, 0 for coil and 1
 * for input.
 */
package com.fendenex.environet.evo.facilities.svc;

// Modbus status type
public enum ModbusStatusType {
    COIL("coil", 0),
    INPUT("input", 1);

    private final String tag;
    private final Integer tagInt;

    ModbusStatusType(String tag, Integer tagInt) {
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
