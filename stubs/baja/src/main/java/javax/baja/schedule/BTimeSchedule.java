// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Effective each day from start to finish (finish before or at start: past midnight). */
public class BTimeSchedule
  extends BAbstractSchedule
{
  public static final Property start = newProperty(0, BTime.make(0, 0, 0, 0), null);
  public BTime getStart() { return (BTime)get(start); }
  public void setStart(BTime v) { set(start, v, null); }

  public static final Property finish = newProperty(0, BTime.make(0, 0, 0, 0), null);
  public BTime getFinish() { return (BTime)get(finish); }
  public void setFinish(BTime v) { set(finish, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);

  public BTimeSchedule() { setAlwaysEffective(false); }

  protected boolean matches(BAbsTime t)
  {
    long s = BAbsTime.make(t, getStart()).getMillis(), f = BAbsTime.make(t, getFinish()).getMillis(), x = t.getMillis();
    return f > s ? x >= s && x < f : x >= s || x < f;
  }
}
