package com.fendenex.environet.evo.facilities.svc;

/**
 * The status a component rolls up to. The ordinal is what is stored in the IMDG and sent in
 * PointStatusDto, so the order must not change.
 */
public enum ComponentStatus {
    ALARM,
    WARNING,
    INFO,
    FAULT,
    DOWN,
    MAINTENANCE,
    DISABLED,
    NORMAL,
    /**
     * UNKNOWN is last; a new status goes after it, never between, so stored ordinals keep their
     * meaning.
     */
    UNKNOWN
}
