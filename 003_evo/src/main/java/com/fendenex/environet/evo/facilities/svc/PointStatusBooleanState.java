package com.fendenex.environet.evo.facilities.svc;

/**
 * State shown for a boolean point (PointService.getStatusBooleanState): ON/OFF by its live value,
 * or ALERT/NORMAL when an enabled alarm value is configured for it.
 */
public enum PointStatusBooleanState {
    /**
     * ON and OFF follow the live value; ALERT and NORMAL replace them when an alarm value is
     * enabled.
     */
    ON,
    OFF,
    ALERT,
    NORMAL
}
