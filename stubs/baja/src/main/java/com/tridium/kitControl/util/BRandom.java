// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.kitControl.util;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Outputs random() * multiplier + offset. A plain BRandom executes itself every updateInterval
 * while running; a subclass schedules its own executions.
 */
public class BRandom
  extends BNumericPoint
{
  public static final Property multiplier = newProperty(0, 1d, null);
  public double getMultiplier() { return getDouble(multiplier); }
  public void setMultiplier(double v) { setDouble(multiplier, v, null); }

  public static final Property offset = newProperty(0, 0d, null);
  public double getOffset() { return getDouble(offset); }
  public void setOffset(double v) { setDouble(offset, v, null); }

  public static final Property updateInterval = newProperty(0, BRelTime.make(1000), null);
  public BRelTime getUpdateInterval() { return (BRelTime)get(updateInterval); }
  public void setUpdateInterval(BRelTime v) { set(updateInterval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRandom.class);

  private Clock.Ticket ticket;

  public void started() throws Exception
  {
    super.started();
    if (getClass() == BRandom.class) ticket = Clock.schedulePeriodically(this, getUpdateInterval(), execute, null);
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == updateInterval && ticket != null && isRunning())
    {
      ticket.cancel();
      ticket = Clock.schedulePeriodically(this, getUpdateInterval(), execute, null);
    }
  }

  public void onExecute(BStatusValue o, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)o;
    out.setValue(Math.random() * getMultiplier() + getOffset());
    out.setStatus(BStatus.ok);
  }
}
