// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Effective in its year. */
public class BYearSchedule
  extends BAbstractSchedule
{
  public static final Property year = newProperty(0, 2000, null);
  public int getYear() { return getInt(year); }
  public void setYear(int v) { setInt(year, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BYearSchedule.class);

  public BYearSchedule() {}

  protected boolean matches(BAbsTime t) { return t.getYear() == getYear(); }
}
