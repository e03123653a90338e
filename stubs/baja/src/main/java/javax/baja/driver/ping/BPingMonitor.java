// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.ping;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Pings the pingables of its network (the network's devices) every pingFrequency while
 * pingEnabled. A pingable reports each result back through pingOk(p)/pingFail(p).
 */
public class BPingMonitor
  extends BComponent
{
  public static final Property pingEnabled = newProperty(0, true, null);
  public boolean getPingEnabled() { return getBoolean(pingEnabled); }
  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }

  public static final Property alarmOnFailure = newProperty(0, true, null);
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

  public static final Property startupAlarmDelay = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getStartupAlarmDelay() { return (BRelTime)get(startupAlarmDelay); }
  public void setStartupAlarmDelay(BRelTime v) { set(startupAlarmDelay, v, null); }

  /** Pings every pingable once. */
  public static final Action pingAll = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);

  private Clock.Ticket ticket;

  /** The pingables of the monitored network: its devices. */
  public BIPingable[] getPingables()
  {
    List<BIPingable> list = new ArrayList<>();
    if (getParent() instanceof BDeviceNetwork)
    {
      for (BIPingable p : ((BDeviceNetwork)getParent()).getDevices()) list.add(p);
    }
    return list.toArray(new BIPingable[0]);
  }

  public void doPingAll()
  {
    if (!getPingEnabled()) return;
    for (BIPingable p : getPingables())
    {
      if (p instanceof BComponent && !((BComponent)p).isRunning()) continue;
      try { p.doPing(); }
      catch (Exception e)
      {
        p.getHealth().pingFail(String.valueOf(e));
        pingFail(p);
      }
    }
  }

  /** A ping of p succeeded. */
  public void pingOk(BIPingable p) {}

  /** A ping of p failed (its health holds the cause). */
  public void pingFail(BIPingable p)
  {
    // alarmOnFailure and startupAlarmDelay are only stored: a failed ping is logged and raises no
    // alarm, unlike the framework's monitor, which alarms on failure.
    java.util.logging.Logger.getLogger("driver.ping").fine("ping failed: " + p.toString(null) + ": " + p.getHealth().getLastFailCause());
  }

  public void started() throws Exception
  {
    reschedule();
  }

  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p == pingFrequency || p == pingEnabled)) reschedule();
  }

  private void reschedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
    if (getPingEnabled() && getPingFrequency().getMillis() > 0)
      ticket = Clock.schedulePeriodically(this, getPingFrequency(), pingAll, null);
  }
}
