// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Boxed float. */
public final class BFloat
  extends BNumber
{
  public static final BFloat DEFAULT = new BFloat(0);
  public static final BFloat NaN = new BFloat(Float.NaN);
  public static final BFloat POSITIVE_INFINITY = new BFloat(Float.POSITIVE_INFINITY);
  public static final BFloat NEGATIVE_INFINITY = new BFloat(Float.NEGATIVE_INFINITY);
  public static final Type TYPE = Sys.loadType(BFloat.class);

  public static BFloat make(float v) { return new BFloat(v); }
  public static BFloat make(String s) { return make(Float.parseFloat(s.trim())); }

  private BFloat(float v) { this.v = v; }

  public float getFloat() { return v; }
  public double getNumeric() { return v; }

  /**
   * Infinities and NaN are written as Java text (Infinity, -Infinity, NaN). Niagara writes them as
   * +inf, -inf and nan, and make(String) here throws NumberFormatException on those.
   */
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BFloat && Float.compare(((BFloat)o).v, v) == 0; }
  public int hashCode() { return Float.hashCode(v); }

  private final float v;
}
