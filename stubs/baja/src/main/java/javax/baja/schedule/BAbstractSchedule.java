// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.schedule;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A part of a calendar schedule that says for which times it is effective. */
public abstract class BAbstractSchedule
  extends BComponent
{
  public static final Property alwaysEffective = newProperty(0, true, null);
  public boolean getAlwaysEffective() { return getBoolean(alwaysEffective); }
  public void setAlwaysEffective(boolean v) { setBoolean(alwaysEffective, v, null); }

  public static final Property effectiveValue = newProperty(0, new BStatusBoolean(true), null);
  public BStatusBoolean getEffectiveValue() { return (BStatusBoolean)get(effectiveValue); }
  public void setEffectiveValue(BStatusBoolean v) { set(effectiveValue, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

  /** Whether the schedule is effective at the time. */
  public boolean isEffective(BAbsTime t) { return getAlwaysEffective() || matches(t); }

  /** Whether the time falls in this schedule (when not always effective). */
  protected abstract boolean matches(BAbsTime t);
}
