// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A list of ords, encoded separated by newlines. */
public final class BOrdList
  extends BSimple
{
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  public static final BOrdList DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrdList.class);

  public static BOrdList make(BOrd[] ords) { return new BOrdList(ords.clone()); }

  public static BOrdList make(String s) { return (BOrdList)NULL.decodeFromString(s); }

  /** The list with one ord appended. */
  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] a = java.util.Arrays.copyOf(list.ords, list.ords.length + 1);
    a[a.length - 1] = ord;
    return new BOrdList(a);
  }

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public int size() { return ords.length; }
  public BOrd get(int i) { return ords[i]; }
  public BOrd[] toArray() { return ords.clone(); }
  public boolean isNull() { return ords.length == 0; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BOrd o : ords) { if (sb.length() > 0) sb.append('\n'); sb.append(o.encodeToString()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    List<BOrd> l = new ArrayList<>();
    if (s != null) for (String p : s.split("\n")) if (!p.trim().isEmpty()) l.add(BOrd.make(p.trim()));
    return new BOrdList(l.toArray(new BOrd[0]));
  }

  private final BOrd[] ords;
}
