package com.fendenex.environet.snmp;

/**
 * An interface for objects in the tree that will respond to a license tier or feature set change
 */
public interface LicensedComponent {

    /**
     * Called to make the component re-read its license tier or feature set.
     */
    public void setLicenseTier();
}
