// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import java.util.Arrays;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A set of ordinals of an enum range. */
public final class BEnumSet
  extends BSimple
{
  public static final BEnumSet NULL = new BEnumSet(new int[0], BEnumRange.NULL);
  public static final BEnumSet DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BEnumSet.class);

  public static BEnumSet make(int[] ordinals, BEnumRange range) { return new BEnumSet(ordinals.clone(), range == null ? BEnumRange.NULL : range); }

  public static BEnumSet make(int[] ordinals) { return make(ordinals, BEnumRange.NULL); }

  private BEnumSet(int[] ordinals, BEnumRange range)
  {
    this.ordinals = ordinals;
    this.range = range;
  }

  public int[] getOrdinals() { return ordinals.clone(); }
  public BEnumRange getRange() { return range; }
  public boolean isNull() { return ordinals.length == 0; }

  public boolean contains(int ordinal)
  {
    for (int o : ordinals) if (o == ordinal) return true;
    return false;
  }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int o : ordinals) { if (sb.length() > 0) sb.append(','); sb.append(o); }
    return sb.append('@').append(range.encodeToString()).toString();
  }

  public BObject decodeFromString(String s)
  {
    int at = s.indexOf('@');
    String list = at < 0 ? s : s.substring(0, at);
    BEnumRange r = at < 0 ? BEnumRange.NULL : (BEnumRange)BEnumRange.NULL.decodeFromString(s.substring(at + 1));
    int[] o = list.trim().isEmpty() ? new int[0] : Arrays.stream(list.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray();
    return make(o, r);
  }

  private final int[] ordinals;
  private final BEnumRange range;
}
