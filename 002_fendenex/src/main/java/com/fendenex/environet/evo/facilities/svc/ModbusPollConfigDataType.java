package com.fendenex.environet.evo.facilities.svc;

// Modbus data type of a device poll config entry
public enum ModbusPollConfigDataType {
    ;

    /**
     * The tag names the station's poll config data type; no constants are named by any caller yet.
     */
    private final String tag;

    /**
     * Enum constructors are implicitly private; each constant must supply its station tag.
     */
    ModbusPollConfigDataType(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return this.tag;
    }
}
