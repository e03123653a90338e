/*
 * Pairs each Modbus data address format with a lowercase string tag and an integer code, numbered
 * 0 to 2 in declaration order.
 */
package com.fendenex.environet.evo.facilities.svc;

// Modbus data address type
public enum ModbusDataAddressType {
    HEX("hex", 0),
    DECIMAL("decimal", 1),
    MODBUS("modbus", 2);

    private final String tag;
    private final Integer tagInt;

    ModbusDataAddressType(String tag, Integer tagInt) {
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
