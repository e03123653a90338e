// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.license;

/** A licensed feature with its attributes. */
public interface Feature
{
  String getVendorName();

  String getFeatureName();

  /** Attribute of the feature, or null. */
  String get(String attribute);

  /** Expiration time in millis. */
  long getExpiration();

  /** Whether the expiration time has passed (0 means no expiration). */
  default boolean isExpired() { long e = getExpiration(); return e != 0 && e < System.currentTimeMillis(); }

  /** Boolean attribute ("true"/"false"), or the default when missing. */
  default boolean getb(String attribute, boolean def) { String v = get(attribute); return v == null ? def : Boolean.parseBoolean(v.trim()); }

  /** Names of the attributes of the feature. */
  default String[] list() { return new String[0]; }
}
