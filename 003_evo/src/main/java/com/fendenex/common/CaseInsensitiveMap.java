package com.fendenex.common;

/**
 * A map whose String keys match without regard to case, used for name-to-id lookups (for example
 * names read from CSV files).
 */
public class CaseInsensitiveMap<K, V> extends org.apache.commons.collections4.map.CaseInsensitiveMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * The parent stores keys lower-cased, so iteration returns them lower-cased.
     */
    public CaseInsensitiveMap() {
        super();
    }
}
