// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.status;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BColor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Status flags of a value (a bit set) with optional facets. ok has no bits. Valid means none of
 * disabled, fault, down, stale, null; ok means valid and not in alarm.
 */
public final class BStatus
  extends BSimple
  implements BIStatus
{
  public static final int DISABLED      = 0x0001;
  public static final int FAULT         = 0x0002;
  public static final int DOWN          = 0x0004;
  public static final int ALARM         = 0x0008;
  public static final int STALE         = 0x0010;
  public static final int OVERRIDDEN    = 0x0020;
  public static final int NULL          = 0x0040;
  public static final int UNACKED_ALARM = 0x0080;

  public static final BStatus ok = new BStatus(0, BFacets.NULL);
  public static final BStatus disabled = new BStatus(DISABLED, BFacets.NULL);
  public static final BStatus fault = new BStatus(FAULT, BFacets.NULL);
  public static final BStatus down = new BStatus(DOWN, BFacets.NULL);
  public static final BStatus alarm = new BStatus(ALARM, BFacets.NULL);
  public static final BStatus stale = new BStatus(STALE, BFacets.NULL);
  public static final BStatus overridden = new BStatus(OVERRIDDEN, BFacets.NULL);
  public static final BStatus nullStatus = new BStatus(NULL, BFacets.NULL);
  public static final BStatus unackedAlarm = new BStatus(UNACKED_ALARM, BFacets.NULL);
  public static final BStatus DEFAULT = ok;
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private static final String[] NAMES = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };

  public static BStatus make(int bits) { return make(bits, null); }

  public static BStatus make(int bits, BFacets facets)
  {
    if (facets == null || facets.isNull())
    {
      switch (bits)
      {
        case 0: return ok;
        case DISABLED: return disabled;
        case FAULT: return fault;
        case DOWN: return down;
        case ALARM: return alarm;
        case STALE: return stale;
        case OVERRIDDEN: return overridden;
        case NULL: return nullStatus;
        case UNACKED_ALARM: return unackedAlarm;
        default: break;
      }
    }
    return new BStatus(bits, facets == null ? BFacets.NULL : facets);
  }

  /** The status with a bit set or cleared. */
  public static BStatus make(BStatus s, int bit, boolean set) { return make(set ? s.bits | bit : s.bits & ~bit, s.facets); }

  private BStatus(int bits, BFacets facets)
  {
    this.bits = bits;
    this.facets = facets;
  }

  public int getBits() { return bits; }
  public BFacets getFacets() { return facets; }
  public BStatus getStatus() { return this; }

  public boolean isOk() { return (bits & (DISABLED | FAULT | DOWN | ALARM | STALE | NULL | UNACKED_ALARM)) == 0; }
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }
  public boolean isOverridden() { return (bits & OVERRIDDEN) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  /** Names of the set flags joined by ','; "ok" for none. */
  public String flagsToString(Context cx)
  {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < NAMES.length; i++) if ((bits & (1 << i)) != 0) l.add(NAMES[i]);
    return l.isEmpty() ? "ok" : String.join(",", l);
  }

  /** "{flags}" e.g. "{ok}", "{fault,stale}". */
  public String toString(Context cx) { return "{" + flagsToString(cx) + "}"; }

  /** Colour behind a value of this status; def when no flag calls for one. */
  public BColor getBackgroundColor(BColor def)
  {
    BColor c = getBackgroundColor((Context)null);
    return c.isNull() ? def : c;
  }

  public BColor getForegroundColor(BColor def)
  {
    BColor c = getForegroundColor((Context)null);
    return c.isNull() ? def : c;
  }

  public BColor getBackgroundColor(Context cx)
  {
    if (isDisabled()) return BColor.make(0xd88ad8);
    if (isFault()) return BColor.make(0xffaa26);
    if (isDown()) return BColor.make(0xffff00);
    if (isAlarm() || isUnackedAlarm()) return BColor.make(0xff0000);
    if (isStale()) return BColor.make(0xffffdd);
    if (isOverridden()) return BColor.make(0xbbddff);
    return BColor.NULL;
  }

  public BColor getForegroundColor(Context cx) { return isOk() || isNull() ? BColor.NULL : BColor.make(0x000000); }

  public BIcon getIcon() { return BIcon.std("status/" + (isOk() ? "ok" : flagsToString(null).split(",")[0]) + ".png"); }

  public String encodeToString() { return Integer.toHexString(bits) + (facets.isNull() ? "" : ";" + facets.encodeToString()); }

  public BObject decodeFromString(String s)
  {
    int semi = s.indexOf(';');
    if (semi < 0) return make(Integer.parseInt(s.trim(), 16));
    return make(Integer.parseInt(s.substring(0, semi), 16), (BFacets)BFacets.NULL.decodeFromString(s.substring(semi + 1)));
  }

  public String toString() { return toString(null); }

  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits && ((BStatus)o).facets.equals(facets); }
  public int hashCode() { return bits; }

  private final int bits;
  private final BFacets facets;
}
