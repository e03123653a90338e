// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/** Effective on the weekdays in its set. */
public class BWeekdaySchedule
  extends BAbstractSchedule
{
  public static final Property set = newProperty(0, BEnumSet.make(new int[0], BEnumRange.make(javax.baja.sys.BWeekday.TYPE)), null);
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekdaySchedule.class);

  public BWeekdaySchedule() {}

  protected boolean matches(BAbsTime t) { return getSet().contains(t.getWeekday().getOrdinal()); }

  static BEnumRange numbers(int from, int to)
  {
    int[] o = new int[to - from + 1];
    String[] tags = new String[o.length];
    for (int i = 0; i < o.length; i++) { o[i] = from + i; tags[i] = String.valueOf(from + i); }
    return BEnumRange.make(o, tags);
  }
}
