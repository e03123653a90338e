// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.sys.license;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseManager;
import javax.baja.util.Version;

/** The host's licence manager with the version of a vendor's licence. */
public interface NLicenseManager
  extends LicenseManager
{
  /** Version of the vendor's licence; FeatureNotLicensedException when the vendor has none. */
  Version getLicenseVersion(String vendor)
    throws FeatureNotLicensedException;
}
