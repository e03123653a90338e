package com.fendenex.environet.util;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.Sys;

/**
 * Reads facts about the installed system configuration.
 */
public class SystemConfigurationUtils {

    /**
     * Returns the vendor version, such as "1.4.4", of the installed module with the given name,
     * as declared for its runtime (se) part.
     */
    public static String getVendorVersion(String moduleName) {
        // Only the se runtime profile's vendor version is read. Other profiles of the module are
        // not consulted.
        return Sys.loadModule(moduleName).getVendorVersion(RuntimeProfile.se).toString();
    }
}
