package com.fendenex.environet.evo.analytics.svc;

/**
 * The kind of a reportlet. The charts (LINE to GAUGE) are drawn by the chart export server; a BAR
 * is drawn across when the reportlet is horizontal, as columns otherwise. SIMPLE_VALUE and TABLE
 * show the data as text, USER_TEXT and USER_IMAGE show the user's own text or image, and a
 * QUICK_LABEL is a reportlet made on the fly that is not listed with the others.
 */
public enum ReportletChartType {
    /**
     * The DTOs carry these constant names as chart type strings, so renaming a constant changes
     * what clients send and receive.
     */
    LINE,
    AREA,
    BAR,
    PIE,
    SCATTER,
    GAUGE,
    SIMPLE_VALUE,
    TABLE,
    USER_TEXT,
    USER_IMAGE,
    QUICK_LABEL
}
