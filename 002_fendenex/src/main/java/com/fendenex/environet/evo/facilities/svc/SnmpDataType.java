package com.fendenex.environet.evo.facilities.svc;

/**
 * The SNMP variable type of a point. The lower-cased name is the tag of the station's MIB point
 * type.
 */
public enum SnmpDataType {
    BITS,
    COUNTER,
    /**
     * Lower-casing keeps the underscore, so COUNTER_64 gives the tag "counter_64" and INTEGER_TYPE
     * gives "integer_type".
     */
    COUNTER_64,
    GAUGE,
    INTEGER_TYPE,
    IP_ADDRESS,
    OID,
    STRING_TYPE,
    TIMETICKS,
    UNSIGNED
}
