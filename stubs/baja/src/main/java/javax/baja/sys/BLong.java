// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Boxed long. */
public final class BLong
  extends BNumber
{
  public static final BLong DEFAULT = new BLong(0);
  public static final Type TYPE = Sys.loadType(BLong.class);

  public static BLong make(long v) { return new BLong(v); }
  public static BLong make(String s) { return make(Long.parseLong(s.trim())); }

  private BLong(long v) { this.v = v; }

  public long getLong() { return v; }
  public double getNumeric() { return v; }

  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BLong && Long.compare(((BLong)o).v, v) == 0; }
  public int hashCode() { return Long.hashCode(v); }

  private final long v;
}
