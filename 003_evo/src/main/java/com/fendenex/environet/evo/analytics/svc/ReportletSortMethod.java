package com.fendenex.environet.evo.analytics.svc;

/**
 * How the data sets of a reportlet are ordered by its sort field.
 */
public enum ReportletSortMethod {
    NONE,
    ASCENDING,
    DESCENDING
}
