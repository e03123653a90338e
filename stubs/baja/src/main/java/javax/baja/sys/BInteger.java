// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Boxed int. */
public final class BInteger
  extends BNumber
{
  public static final BInteger DEFAULT = new BInteger(0);
  public static final Type TYPE = Sys.loadType(BInteger.class);

  public static BInteger make(int v) { return new BInteger(v); }
  public static BInteger make(String s) { return make(Integer.parseInt(s.trim())); }

  private BInteger(int v) { this.v = v; }

  public int getInt() { return v; }
  public double getNumeric() { return v; }

  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BInteger && Integer.compare(((BInteger)o).v, v) == 0; }
  public int hashCode() { return Integer.hashCode(v); }

  private final int v;
}
