package com.fendenex.environet.evo.facilities.svc;

/**
 * How a point's raw value is turned into its reported value: as is, through a linear scale, or
 * with a boolean's polarity reversed.
 */
public enum ValueConversion {
    DEFAULT,
    /**
     * LINEAR scales a numeric value; REVERSE_POLARITY applies only to a boolean.
     */
    LINEAR,
    REVERSE_POLARITY
}
