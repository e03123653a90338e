// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Daily time window in which a history extension collects: from startTime to endTime each day;
 * equal times mean the whole day (the default).
 */
public class BActivePeriod
  extends BStruct
{
  public static final Property startTime = newProperty(0, BTime.make(0, 0, 0, 0), null);
  public BTime getStartTime() { return (BTime)get(startTime); }
  public void setStartTime(BTime v) { set(startTime, v, null); }

  public static final Property endTime = newProperty(0, BTime.make(0, 0, 0, 0), null);
  public BTime getEndTime() { return (BTime)get(endTime); }
  public void setEndTime(BTime v) { set(endTime, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActivePeriod.class);

  private boolean wholeDay() { return getStartTime().equals(getEndTime()); }

  private BAbsTime startOfDay(BAbsTime t) { return BAbsTime.make(t, getStartTime()); }

  public boolean isActive(BAbsTime t)
  {
    if (wholeDay()) return true;
    BAbsTime s = startOfDay(t);
    BAbsTime e = BAbsTime.make(t, getEndTime());
    if (e.isAfter(s)) return !t.isBefore(s) && t.isBefore(e);
    return !t.isBefore(s) || t.isBefore(e);
  }

  /** Start of the active window containing t (the day's start for a whole-day window). */
  public BAbsTime getActiveStart(BAbsTime t)
  {
    BAbsTime s = startOfDay(t);
    return s.isAfter(t) ? BAbsTime.make(t.subtract(BRelTime.makeHours(24)), getStartTime()) : s;
  }

  /** Start of the next active window after t, or null if t is in an always-active period. */
  public BAbsTime getNextActive(BAbsTime t)
  {
    if (wholeDay()) return null;
    BAbsTime s = startOfDay(t);
    return s.isAfter(t) ? s : BAbsTime.make(t.nextDay(), getStartTime());
  }
}
