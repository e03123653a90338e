// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Permissions per category index. */
public final class BPermissionsMap
  extends BSimple
{
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new BPermissions[0]);
  public static final BPermissionsMap SUPER_USER = new BPermissionsMap(new BPermissions[0]);
  public static final Type TYPE = Sys.loadType(BPermissionsMap.class);

  /** Entry i gives the permissions in category i (null entries: none). */
  public static BPermissionsMap make(BPermissions[] perms) { return new BPermissionsMap(perms.clone()); }

  private BPermissionsMap(BPermissions[] perms) { this.perms = perms; }

  public int size() { return perms.length; }

  public BPermissions getPermissions(int categoryIndex)
  {
    if (this == SUPER_USER) return BPermissions.all;
    return categoryIndex < perms.length && perms[categoryIndex] != null ? perms[categoryIndex] : BPermissions.none;
  }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < perms.length; i++)
    {
      if (perms[i] == null) continue;
      if (sb.length() > 0) sb.append(',');
      // Masks are written in hex here, so operator read and write in category 1 give "1=3",
      // whereas the real framework writes permissions as letters such as rwi.
      sb.append(i).append('=').append(perms[i].encodeToString());
    }
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    java.util.Map<Integer, BPermissions> m = new java.util.TreeMap<>();
    int max = -1;
    for (String p : s.split(","))
    {
      if (p.trim().isEmpty()) continue;
      String[] kv = p.split("=");
      int i = Integer.parseInt(kv[0].trim());
      m.put(i, (BPermissions)BPermissions.DEFAULT.decodeFromString(kv[1]));
      max = Math.max(max, i);
    }
    BPermissions[] a = new BPermissions[max + 1];
    for (java.util.Map.Entry<Integer, BPermissions> e : m.entrySet()) a[e.getKey()] = e.getValue();
    return new BPermissionsMap(a);
  }

  private final BPermissions[] perms;
}
