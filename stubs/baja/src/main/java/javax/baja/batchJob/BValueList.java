// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.batchJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Immutable list of values (strings): add/remove return a new list. Encoded as the values'
 * strings separated by newlines.
 */
public final class BValueList
  extends BSimple
{
  public static final BValueList NULL = new BValueList(new BValue[0]);
  public static final BValueList DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValueList.class);

  public static BValueList make(BValue[] values) { return values.length == 0 ? NULL : new BValueList(values.clone()); }

  /** From text made by encodeToString (each line a string value). */
  public static BValueList make(String s)
    throws java.io.IOException
  {
    if (s == null || s.isEmpty()) return NULL;
    String[] lines = s.split("\n", -1);
    BValue[] v = new BValue[lines.length];
    for (int i = 0; i < lines.length; i++) v[i] = BString.make(lines[i]);
    return new BValueList(v);
  }

  /** A new list with the value added at the end. */
  public static BValueList add(BValueList list, BValue value)
  {
    BValue[] v = Arrays.copyOf(list.values, list.values.length + 1);
    v[list.values.length] = value;
    return new BValueList(v);
  }

  /** A new list without the value at the index. */
  public static BValueList remove(BValueList list, int index)
  {
    List<BValue> l = new ArrayList<>(Arrays.asList(list.values));
    l.remove(index);
    return make(l.toArray(new BValue[0]));
  }

  private BValueList(BValue[] values) { this.values = values; }

  public int size() { return values.length; }
  public BValue get(int i) { return values[i]; }
  public BValue[] toArray() { return values.clone(); }
  public boolean contains(BValue v) { for (BValue x : values) if (x.equals(v)) return true; return false; }
  public boolean isNull() { return values.length == 0; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) { if (i > 0) sb.append('\n'); sb.append(values[i].toString()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws java.io.IOException { return make(s); }

  private final BValue[] values;
}
