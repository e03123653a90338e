package com.fendenex.environet.evo.facilities.svc;

/**
 * Where a point's value comes from: read from a device over a protocol, derived from a formula,
 * proxied from another point, or a constant.
 */
public enum PointValueSource {
    /**
     * The first four read from a device; DERIVED, PROXY and CONSTANT need no device read.
     */
    SNMP,
    SNMP_GET_TABLE,
    MODBUS,
    BACNET,
    DERIVED,
    PROXY,
    CONSTANT
}
