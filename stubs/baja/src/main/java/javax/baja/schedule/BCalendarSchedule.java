// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.schedule;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A boolean schedule made of the schedule parts held in its properties (weekday, month, day of
 * month, week of month, year, time): it is effective when all parts are. Executing it sets out
 * (in, when in's status is not null, else whether the schedule is effective now), nextTime (the
 * next start found by nextEvent) and nextValue, and re-executes at the next time.
 */
public class BCalendarSchedule
  extends BComponent
{
  public static final Property in = newProperty(Flags.TRANSIENT, new BStatusBoolean(false, javax.baja.status.BStatus.nullStatus), null);
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }
  public void setIn(BStatusBoolean v) { set(in, v, null); }

  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusBoolean(false), null);
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  public static final Property nextTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }

  public static final Property nextValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusBoolean(false), null);
  public BStatusBoolean getNextValue() { return (BStatusBoolean)get(nextValue); }

  /** How far ahead nextEvent looks. */
  public static final Property scanLimit = newProperty(0, BRelTime.makeDays(366), null);
  public BRelTime getScanLimit() { return (BRelTime)get(scanLimit); }
  public void setScanLimit(BRelTime v) { set(scanLimit, v, null); }

  public static final Action execute = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalendarSchedule.class);

  /** Whether all schedule parts are effective at the time (in overrides only out). */
  public boolean isEffective(BAbsTime t)
  {
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (v instanceof BAbstractSchedule && !((BAbstractSchedule)v).isEffective(t)) return false;
    }
    return true;
  }

  /**
   * The first start after the time within the scan limit: a day's start time (of the time
   * schedule part, else midnight) at which the schedule is effective; null if none.
   */
  public BAbsTime nextEvent(BAbsTime after)
  {
    BTimeSchedule ts = null;
    for (BValue v : getChildren(BValue.class)) if (v instanceof BTimeSchedule) { ts = (BTimeSchedule)v; break; }
    javax.baja.sys.BTime start = ts == null ? javax.baja.sys.BTime.make(0, 0, 0, 0) : ts.getStart();
    long limit = after.getMillis() + getScanLimit().getMillis();
    for (BAbsTime day = BAbsTime.make(after, start); day.getMillis() <= limit; day = BAbsTime.make(day.nextDay(), start))
    {
      if (day.isAfter(after) && isEffective(day)) return day;
    }
    return null;
  }

  public void execute() { invoke(execute, null, null); }

  public void doExecute()
  {
    BAbsTime now = BAbsTime.make();
    set(out, new BStatusBoolean(getIn().getStatus().isNull() ? isEffective(now) : getIn().getValue()), null);
    BAbsTime next = nextEvent(now);
    set(nextTime, next == null ? BAbsTime.NULL : next, null);
    set(nextValue, new BStatusBoolean(next != null), null);
    if (ticket != null) ticket.cancel();
    ticket = next != null && isRunning() ? Clock.schedule(this, next, execute, null) : null;
  }

  public void started() throws Exception
  {
    super.started();
    execute();
  }

  public void stopped() throws Exception
  {
    super.stopped();
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  private Clock.Ticket ticket;
}
