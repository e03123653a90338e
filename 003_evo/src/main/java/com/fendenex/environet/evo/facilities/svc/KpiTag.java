package com.fendenex.environet.evo.facilities.svc;

/**
 * Tags of the three KPI points of a collection; the constant name is stored as the tag of a
 * CollectionTagType.KPI collection tag.
 */
public enum KpiTag {
    /**
     * Renaming a constant changes the tag value stored on collection tags.
     */
    KPI1,
    KPI2,
    KPI3
}
