// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** How often a pollable is polled: at the scheduler's fastRate, normalRate or slowRate. */
public final class BPollFrequency
  extends BFrozenEnum
{
  public static final int FAST = 0, NORMAL = 1, SLOW = 2;

  public static final BPollFrequency fast = new BPollFrequency(FAST);
  public static final BPollFrequency normal = new BPollFrequency(NORMAL);
  public static final BPollFrequency slow = new BPollFrequency(SLOW);
  public static final BPollFrequency DEFAULT = normal;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollFrequency.class);

  public static BPollFrequency make(int ordinal) { return (BPollFrequency)fast.getRange().get(ordinal); }
  public static BPollFrequency make(String tag) { return (BPollFrequency)fast.getRange().get(tag); }

  private BPollFrequency(int ordinal) { super(ordinal); }
}
