// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.category;

import java.util.BitSet;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A set of category indices. */
public final class BCategoryMask
  extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask(new BitSet());
  public static final BCategoryMask DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BCategoryMask.class);

  public static BCategoryMask make(int[] indices)
  {
    BitSet b = new BitSet();
    for (int i : indices) b.set(i);
    return new BCategoryMask(b);
  }

  /** Mask from the text "10110" (character i is index i). */
  public static BCategoryMask make(String bits)
  {
    BitSet b = new BitSet();
    for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') b.set(i);
    return new BCategoryMask(b);
  }

  /** Union of two masks. */
  public static BCategoryMask or(BCategoryMask a, BCategoryMask b)
  {
    BitSet r = (BitSet)a.bits.clone();
    r.or(b.bits);
    return new BCategoryMask(r);
  }

  public static BCategoryMask and(BCategoryMask a, BCategoryMask b)
  {
    BitSet r = (BitSet)a.bits.clone();
    r.and(b.bits);
    return new BCategoryMask(r);
  }

  private BCategoryMask(BitSet bits) { this.bits = bits; }

  public boolean get(int index) { return bits.get(index); }

  public boolean isNull() { return bits.isEmpty(); }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bits.length(); i++) sb.append(bits.get(i) ? '1' : '0');
    return sb.toString();
  }

  public BObject decodeFromString(String s) { return make(s); }

  private final BitSet bits;
}
