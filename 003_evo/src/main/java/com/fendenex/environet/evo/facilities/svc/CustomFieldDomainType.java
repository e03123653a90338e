package com.fendenex.environet.evo.facilities.svc;

/**
 * The kind of record whose custom fields a custom field domain names.
 */
public enum CustomFieldDomainType {
    /**
     * One constant for each kind of record that carries custom fields.
     */
    ASSET,
    RACK,
    TENANT
}
