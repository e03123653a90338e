package com.fendenex.environet.evo.views.svc;

/**
 * Alignment of a component's label, used both across (labelHAlign) and down (labelVAlign).
 */
public enum LabelAlignment {
    /**
     * The first three read across and the last three read down, but both fields accept the whole
     * enum.
     */
    LEFT,
    CENTER,
    RIGHT,
    TOP,
    MIDDLE,
    BOTTOM
}
