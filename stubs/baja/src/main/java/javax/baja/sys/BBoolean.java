// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Boxed boolean. */
public final class BBoolean
  extends BSimple
  implements BIBoolean, BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }
  public static BBoolean make(String s) { return make(Boolean.parseBoolean(s.trim())); }

  private BBoolean(boolean b) { this.b = b; }

  public boolean getBoolean() { return b; }

  public String toString(Context cx)
  {
    if (cx != null && cx.getFacets() != null)
    {
      BObject t = cx.getFacets().get(b ? "trueText" : "falseText");
      if (t != null) return t.toString();
    }
    return String.valueOf(b);
  }

  public String encodeToString() { return String.valueOf(b); }
  public BObject decodeFromString(String s) { return make(s); }

  private final boolean b;
}
