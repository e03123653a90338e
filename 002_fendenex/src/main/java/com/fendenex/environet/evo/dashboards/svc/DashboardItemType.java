package com.fendenex.environet.evo.dashboards.svc;

/**
 * The kind of item a dashboard item container holds.
 */
public enum DashboardItemType {
    /**
     * The only kind, so a container with a type holds a reportlet.
     */
    REPORTLET
}
