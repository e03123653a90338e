// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Boxed double. */
public final class BDouble
  extends BNumber
{
  public static final BDouble DEFAULT = new BDouble(0);
  public static final BDouble NaN = new BDouble(Double.NaN);
  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);
  public static final Type TYPE = Sys.loadType(BDouble.class);

  public static BDouble make(double v) { return new BDouble(v); }
  public static BDouble make(String s) { return make(Double.parseDouble(s.trim())); }

  private BDouble(double v) { this.v = v; }

  public double getDouble() { return v; }
  public double getNumeric() { return v; }

  /**
   * Infinities and NaN are written as Java text (Infinity, -Infinity, NaN). Niagara writes them as
   * +inf, -inf and nan, and make(String) here throws NumberFormatException on those.
   */
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BDouble && Double.compare(((BDouble)o).v, v) == 0; }
  public int hashCode() { return Double.hashCode(v); }

  private final double v;
}
