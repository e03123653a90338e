package com.fendenex.environet.evo.views.svc;

/**
 * The kind of a view component. A GROUP holds other components (its group members); the top
 * component of every view is a GROUP. The other kinds follow the property groups of a component:
 * a label, an image or background, an area given by its vertices, a heat map over a data set, and
 * a hyperlink.
 */
public enum ViewComponentType {
    /**
     * ViewService requires a GROUP at the top and refuses members under any other type.
     */
    GROUP,
    LABEL,
    IMAGE,
    AREA,
    HEATMAP,
    HYPERLINK
}
