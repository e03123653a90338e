// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

/** A dotted version number such as "4.8.0.110". */
public class Version
  implements Comparable<Object>
{
  public Version(String s)
  {
    String[] p = s.trim().split("\\.");
    parts = new int[p.length];
    for (int i = 0; i < p.length; i++)
    {
      String d = p[i].replaceAll("[^0-9].*$", "");
      parts[i] = d.isEmpty() ? 0 : Integer.parseInt(d);
    }
  }

  public int major() { return parts.length > 0 ? parts[0] : 0; }
  public int minor() { return parts.length > 1 ? parts[1] : 0; }
  public int build() { return parts.length > 2 ? parts[2] : 0; }
  public int patch() { return parts.length > 3 ? parts[3] : 0; }

  public int size() { return parts.length; }
  public int get(int i) { return parts[i]; }

  /** Compares part by part (missing parts count as 0). */
  public int compareTo(Object o)
  {
    Version v = o instanceof Version ? (Version)o : new Version(String.valueOf(o));
    int n = Math.max(parts.length, v.parts.length);
    for (int i = 0; i < n; i++)
    {
      int a = i < parts.length ? parts[i] : 0, b = i < v.parts.length ? v.parts[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  public boolean equals(Object o) { return o instanceof Version && compareTo(o) == 0; }
  public int hashCode() { return major() * 31 + minor(); }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int p : parts) { if (sb.length() > 0) sb.append('.'); sb.append(p); }
    return sb.toString();
  }

  private final int[] parts;
}
