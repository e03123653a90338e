package com.fendenex.environet.evo.facilities.svc;

// Modbus byte order for float and long values
public enum ByteOrder {
    ;

    /**
     * The tag names the station's byte order; no constants are named by any caller yet.
     */
    private final String tag;

    /**
     * Each constant added has to pass the station's byte order tag here.
     */
    ByteOrder(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return this.tag;
    }
}
