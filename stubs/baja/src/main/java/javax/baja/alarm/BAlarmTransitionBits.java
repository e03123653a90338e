// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Set of alarm transitions (to offnormal, to fault, to normal, to alert). */
public final class BAlarmTransitionBits
  extends BSimple
{
  public static final int TO_OFFNORMAL = 0x01, TO_FAULT = 0x02, TO_NORMAL = 0x04, TO_ALERT = 0x08;

  public static final BAlarmTransitionBits EMPTY = new BAlarmTransitionBits(0);
  public static final BAlarmTransitionBits toOffnormal = new BAlarmTransitionBits(TO_OFFNORMAL);
  public static final BAlarmTransitionBits toFault = new BAlarmTransitionBits(TO_FAULT);
  public static final BAlarmTransitionBits toNormal = new BAlarmTransitionBits(TO_NORMAL);
  public static final BAlarmTransitionBits toAlert = new BAlarmTransitionBits(TO_ALERT);
  public static final BAlarmTransitionBits ALL = new BAlarmTransitionBits(0x0F);
  public static final BAlarmTransitionBits DEFAULT = new BAlarmTransitionBits(TO_OFFNORMAL | TO_FAULT);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTransitionBits.class);

  public static BAlarmTransitionBits make(int bits) { return bits == 0 ? EMPTY : new BAlarmTransitionBits(bits); }

  private BAlarmTransitionBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  public boolean isEmpty() { return bits == 0; }
  public boolean includes(int bit) { return (bits & bit) != 0; }

  /** Whether the transition into the state is in the set. */
  public boolean includes(BSourceState to)
  {
    switch (to.getOrdinal())
    {
      case BSourceState.OFFNORMAL: return includes(TO_OFFNORMAL);
      case BSourceState.FAULT: return includes(TO_FAULT);
      case BSourceState.ALERT: return includes(TO_ALERT);
      default: return includes(TO_NORMAL);
    }
  }

  public String encodeToString() { return Integer.toHexString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s, 16)); }

  private final int bits;
}
