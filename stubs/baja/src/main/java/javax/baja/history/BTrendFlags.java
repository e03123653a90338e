// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Bits of a trend record: 1 start, 2 out of order, 4 hidden, 8 modified, 16 interpolated. */
public final class BTrendFlags
  extends BSimple
{
  public static final int START = 1, OUT_OF_ORDER = 2, HIDDEN = 4, MODIFIED = 8, INTERPOLATED = 16;

  public static final BTrendFlags DEFAULT = new BTrendFlags(0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendFlags.class);

  public static BTrendFlags make(int bits) { return bits == 0 ? DEFAULT : new BTrendFlags(bits); }

  private BTrendFlags(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  /** Whether any of the mask's bits is set. */
  public boolean getBit(int mask) { return (bits & mask) != 0; }

  public boolean isEmpty() { return bits == 0; }

  public String encodeToString() { return Integer.toHexString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s, 16)); }

  private final int bits;
}
