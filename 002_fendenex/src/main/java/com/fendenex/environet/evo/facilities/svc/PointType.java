package com.fendenex.environet.evo.facilities.svc;

/**
 * The kind of value a point holds; ENUM points carry an ordinal=tag range read by EnumValuesUtils.
 */
public enum PointType {
    NUMERIC,
    NUMERIC_BITS,
    BOOLEAN,
    ENUM,
    STRING,
    REGISTER_BIT
}
