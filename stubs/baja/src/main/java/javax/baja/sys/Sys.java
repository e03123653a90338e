// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

/**
 * Static access to the host: types, the running station and its services.
 * <p>
 * Module of a type: longest package prefix registered with {@link #registerModule}; otherwise
 * com.fendenex.* is "environetCore", javax.baja.X.* is "X" (core packages are "baja"),
 * com.tridium.X.* is "X".
 */
public final class Sys
{
  private Sys() {}

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /** The type of the class; safe to call from the class's own static initialiser. */
  public static Type loadType(Class<?> cls)
  {
    Type t = types.get(cls);
    if (t == null)
    {
      t = new Type(cls, moduleOf(cls), typeNameOf(cls));
      Type prev = types.putIfAbsent(cls, t);
      if (prev != null) t = prev;
      synchronized (Type.byName) { Type.byName.putIfAbsent(t.toString(), t); }
    }
    return t;
  }

  /** Type by "module:Name"; loads the class if it is not yet loaded. */
  public static Type getType(String typeSpec)
    throws TypeNotFoundException
  {
    Type t;
    synchronized (Type.byName) { t = Type.byName.get(typeSpec); }
    if (t != null) return t;
    Class<?> cls = TypeScanner.find(typeSpec);
    if (cls == null) throw new TypeNotFoundException(typeSpec);
    return loadType(cls);
  }

  /** Maps the classes of a package (and its sub-packages) to a module name. */
  public static void registerModule(String packagePrefix, String moduleName)
  {
    modules.put(packagePrefix, moduleName);
  }

  static String moduleOf(Class<?> cls)
  {
    String name = cls.getName();
    String best = null;
    for (Map.Entry<String, String> e : modules.entrySet())
    {
      String p = e.getKey();
      if ((name.startsWith(p + ".")) && (best == null || p.length() > best.length())) best = p;
    }
    if (best != null) return modules.get(best);
    String[] parts = name.split("\\.");
    if (parts.length > 3 && name.startsWith("javax.baja.")) return parts[2];
    if (parts.length > 3 && name.startsWith("com.tridium.")) return parts[2];
    return parts.length > 1 ? parts[parts.length - 2] : "unknown";
  }

  static String typeNameOf(Class<?> cls)
  {
    String n = cls.getSimpleName();
    if (n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1))) n = n.substring(1);
    return n;
  }

  /** New instance of the named class of a module. */
  public static BObject newInstance(String moduleName, String className)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    // This stub ignores moduleName and loads the class with Class.forName from this class's own
    // loader, whereas the host framework loads the class from the named module.
    return loadType(Class.forName(className)).getInstance();
  }

  /** The module of that name. */
  public static BModule loadModule(String moduleName) { return BModule.make(moduleName); }

  public static Registry getRegistry() { return Registry.INSTANCE; }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  /** The running station, or null outside a station. */
  public static BStation getStation() { return station; }

  public static boolean isStationStarted() { return stationStarted; }

  public static boolean atSteadyState() { return steadyState; }

  /** Called by BStation as it starts and stops. */
  static void setStation(BStation s) { station = s; if (s == null) { stationStarted = false; steadyState = false; } }
  static void setStationStarted(boolean b) { stationStarted = b; }
  static void setSteadyState(boolean b) { steadyState = b; }

  /** First running service of the type under the station, or ServiceNotFoundException. */
  @SuppressWarnings("unchecked")
  public static <T extends BComponent> T getService(Type type)
  {
    BStation s = station;
    BComponent svc = s == null ? null : s.findService(type);
    if (svc == null) throw new ServiceNotFoundException(String.valueOf(type));
    return (T)svc;
  }

  /** Station home directory: system property "baja.stationHome", else the working directory. */
  public static File getStationHome()
  {
    return new File(System.getProperty("baja.stationHome", System.getProperty("user.dir")));
  }

  /** Host home directory: system property "baja.home", else the station home. */
  public static File getBajaHome()
  {
    String h = System.getProperty("baja.home");
    return h == null ? getStationHome() : new File(h);
  }

  public static InetAddress getLocalHost()
  {
    try { return InetAddress.getLocalHost(); }
    catch (UnknownHostException e) { return InetAddress.getLoopbackAddress(); }
  }

  /** The host's licence manager: this stand-in has no licences and grants no feature. */
  public static LicenseManager getLicenseManager() { return licenseManager; }

  private static final LicenseManager licenseManager = new com.tridium.sys.license.NLicenseManager()
  {
    public Feature getFeature(String vendor, String featureName)
    {
      throw new FeatureNotLicensedException(vendor + ":" + featureName);
    }

    public javax.baja.util.Version getLicenseVersion(String vendor)
    {
      throw new FeatureNotLicensedException(vendor);
    }

    public Feature[] getFeatures() { return new Feature[0]; }
  };

  private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();
  private static final Map<String, String> modules = new TreeMap<>();
  static
  {
    modules.put("com.fendenex", "environetCore");
    for (String p : new String[] { "sys", "status", "util", "naming", "collection", "units", "category",
                                   "security", "user", "role", "nre", "timezone", "xml", "io", "gx", "log",
                                   "space", "registry", "license", "agent", "job", "file" })
      modules.put("javax.baja." + p, "baja");
  }
  private static volatile BStation station;
  private static volatile boolean stationStarted;
  private static volatile boolean steadyState;
}
