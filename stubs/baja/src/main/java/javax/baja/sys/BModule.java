// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

/** A software module (a jar of types). */
public class BModule
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BModule.class);

  public static BModule make(String name) { return new BModule(name); }

  private BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }

  /** Version of the module, read from the system property "module.NAME.version" (default 1.0). */
  public Version getVendorVersion() { return new Version(System.getProperty("module." + name + ".version", "1.0")); }

  public Version getVendorVersion(RuntimeProfile profile) { return getVendorVersion(); }

  public String toString() { return name; }

  public boolean equals(Object o) { return o instanceof BModule && ((BModule)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  private final String name;
}
