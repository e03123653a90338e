// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.license;

/** Thrown when a feature is asked for that is not licensed. */
public class FeatureNotLicensedException
  extends RuntimeException
{
  public FeatureNotLicensedException(String msg) { super(msg); }
}
