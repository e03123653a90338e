// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.license;

/** Gives the licensed features of the host. */
public interface LicenseManager
{
  /** The feature of the vendor, or FeatureNotLicensedException when it is not licensed. */
  Feature getFeature(String vendor, String featureName)
    throws FeatureNotLicensedException;

  Feature[] getFeatures();
}
