// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Finds the class of a "module:Name" type by looking at the class files on the class path. */
final class TypeScanner
{
  static synchronized Class<?> find(String typeSpec)
  {
    int colon = typeSpec.indexOf(':');
    if (colon < 0) return null;
    String name = typeSpec.substring(colon + 1);
    if (index == null) index = buildIndex();
    List<String> candidates = new ArrayList<>();
    List<String> a = index.get("B" + name);
    if (a != null) candidates.addAll(a);
    List<String> b = index.get(name);
    if (b != null) candidates.addAll(b);
    for (String cn : candidates)
    {
      try
      {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class<?> c = Class.forName(cn, false, cl != null ? cl : TypeScanner.class.getClassLoader());
        if (!BObject.class.isAssignableFrom(c) && !BIObject.class.isAssignableFrom(c)) continue;
        if (Sys.loadType(c).toString().equals(typeSpec)) return c;
      }
      catch (Throwable e) { /* not loadable */ }
    }
    return null;
  }

  private static Map<String, List<String>> buildIndex()
  {
    Map<String, List<String>> map = new HashMap<>();
    for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
    {
      if (entry.isEmpty()) continue;
      File f = new File(entry);
      if (!scanned.add(f.getAbsolutePath())) continue;
      if (f.isDirectory()) scanDir(f, "", map);
      else if (f.isFile() && entry.endsWith(".jar")) scanJar(f, map);
    }
    // jars of class loaders that load from URLs (e.g. a module loaded at run time)
    for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent())
    {
      if (!(cl instanceof java.net.URLClassLoader)) continue;
      for (java.net.URL u : ((java.net.URLClassLoader)cl).getURLs())
      {
        try
        {
          File f = new File(u.toURI());
          if (!scanned.add(f.getAbsolutePath())) continue;
          if (f.isDirectory()) scanDir(f, "", map);
          else if (f.isFile() && f.getName().endsWith(".jar")) scanJar(f, map);
        }
        catch (Exception e) { /* not a file */ }
      }
    }
    return map;
  }

  private static void scanDir(File dir, String pkg, Map<String, List<String>> map)
  {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files)
    {
      if (f.isDirectory()) scanDir(f, pkg + f.getName() + ".", map);
      else if (f.getName().endsWith(".class") && f.getName().indexOf('$') < 0) add(pkg + f.getName().substring(0, f.getName().length() - 6), map);
    }
  }

  private static void scanJar(File jar, Map<String, List<String>> map)
  {
    try (JarFile jf = new JarFile(jar))
    {
      // a manifest-only jar (as test runners use) lists the real class path in its manifest
      java.util.jar.Manifest mf = jf.getManifest();
      String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
      if (cp != null)
      {
        for (String u : cp.trim().split("\\s+"))
        {
          if (u.isEmpty()) continue;
          try
          {
            File f = new File(jar.toURI().resolve(u));
            if (!scanned.add(f.getAbsolutePath())) continue;
            if (f.isDirectory()) scanDir(f, "", map);
            else if (f.isFile() && f.getName().endsWith(".jar")) scanJar(f, map);
          }
          catch (Exception ex) { /* skip */ }
        }
      }
      for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();)
      {
        String n = e.nextElement().getName();
        if (n.endsWith(".class") && n.indexOf('$') < 0 && (n.startsWith("javax/baja/") || n.startsWith("com/")))
          add(n.substring(0, n.length() - 6).replace('/', '.'), map);
      }
    }
    catch (Exception ex) { /* unreadable jar */ }
  }

  private static void add(String className, Map<String, List<String>> map)
  {
    String simple = className.substring(className.lastIndexOf('.') + 1);
    map.computeIfAbsent(simple, k -> new ArrayList<>()).add(className);
  }

  private static Map<String, List<String>> index;
  private static final java.util.Set<String> scanned = new java.util.HashSet<>();

  private TypeScanner() {}
}
