package com.fendenex.environet.evo.views.svc;

/**
 * Style of a component's label text (labelTextStyle) and of its background (bgStyle).
 */
public enum LabelStyle {
    /**
     * One enum serves both fields, so a new value is offered for text and background alike.
     */
    NONE,
    LIGHT,
    DARK
}
