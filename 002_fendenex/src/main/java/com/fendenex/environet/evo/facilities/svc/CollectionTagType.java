package com.fendenex.environet.evo.facilities.svc;

/**
 * The kinds of tag a collection can carry: a KPI or one of three rack figures.
 */
public enum CollectionTagType {
    KPI,
    RACK_SPACE,
    RACK_CAPACITY,
    RACK_CIRCUIT_TOTAL
}
