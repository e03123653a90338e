package com.fendenex.environet.evo.analytics.svc;

/**
 * The kind of file a report is rendered to; the lower-cased name is the file extension.
 */
public enum FileType {
    /**
     * Archived reports store these constants by name, so renaming one leaves stored rows that no
     * longer match.
     */
    PDF,
    XLSX
}
