package com.fendenex.environet.evo.updateScripts;

/**
 * An update run once at start by UpdateService when the schema version is below getVersion().
 */
public interface UpdateScript {

    /**
     * Kept as a String, in the form UpdateService compares with the schema version.
     */
    String getVersion();

    void runUpdate();
}
