// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Which component event ids a subscriber receives. */
public final class BComponentEventMask
  extends BSimple
{
  public static final BComponentEventMask ALL = new BComponentEventMask(-1);
  public static final BComponentEventMask NONE = new BComponentEventMask(0);
  public static final BComponentEventMask DEFAULT = ALL;
  public static final Type TYPE = Sys.loadType(BComponentEventMask.class);

  public static BComponentEventMask make(int bits) { return new BComponentEventMask(bits); }

  private BComponentEventMask(int bits) { this.bits = bits; }

  public boolean includes(int id) { return (bits & (1 << id)) != 0; }

  public int getBits() { return bits; }

  public String encodeToString() { return Integer.toHexString(bits); }
  public BObject decodeFromString(String s) { return make((int)Long.parseLong(s, 16)); }

  private final int bits;
}
