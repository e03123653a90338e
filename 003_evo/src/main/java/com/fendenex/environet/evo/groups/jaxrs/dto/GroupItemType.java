package com.fendenex.environet.evo.groups.jaxrs.dto;

/**
 * The kind of item a group holds, or a group itself; the resources link each item to the resource
 * of its kind.
 */
public enum GroupItemType {
    /**
     * GROUP marks a child group; the other values are kinds of groupable item.
     */
    GROUP,
    DEVICE,
    RACK,
    TENANT
}
