// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.control.BControlPoint;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A device of a network. Its status is disabled when the device or its network is disabled, down
 * when its health is down (the last ping failed), fault when it has a fault cause, else ok.
 * The ping action runs doPing(); the result comes back through pingOk()/pingFail(cause), which
 * update the health and status and report to the network's ping monitor.
 * Subclasses may declare their own "enabled" property; the base reads it by name.
 */
public abstract class BDevice
  extends BComponent
  implements BIPingable
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(getProperty("enabled")); }
  public void setEnabled(boolean v) { setBoolean(getProperty("enabled"), v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public static final Action ping = newAction(0, null);
  public void ping() { invoke(ping, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** The type of network this device goes in. */
  public abstract Type getNetworkType();

  /** The network this device is in, or null. */
  public BDeviceNetwork getNetwork()
  {
    for (BComponent c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDeviceNetwork) return (BDeviceNetwork)c;
    return null;
  }

  /** Pings the device; the base has no link to ping, so it counts as ok. */
  public void doPing() throws Exception { pingOk(); }

  public void pingOk()
  {
    getHealth().pingOk();
    updateStatus();
    BPingMonitor m = getMonitor();
    if (m != null) m.pingOk(this);
  }

  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
    updateStatus();
    BPingMonitor m = getMonitor();
    if (m != null) m.pingFail(this);
  }

  private BPingMonitor getMonitor()
  {
    BDeviceNetwork n = getNetwork();
    return n == null ? null : n.getMonitor();
  }

  public void started() throws Exception
  {
    updateStatus();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p.getName().equals("enabled") || p == health)) updateStatus();
  }

  /** Recomputes the status from enabled, the network, the health and the fault cause. */
  public void updateStatus()
  {
    BDeviceNetwork n = getNetwork();
    BStatus s;
    if (!getEnabled() || (n != null && !n.getEnabled())) s = BStatus.disabled;
    else if (getHealth().isDown()) s = BStatus.down;
    else if (getFaultCause() != null && getFaultCause().length() > 0) s = BStatus.fault;
    else s = BStatus.ok;
    if (s.equals(getStatus())) return;
    setStatus(s);
    if (isRunning()) updateProxyExts(this);
  }

  /** The proxy extensions under the device take the device's new status. */
  private static void updateProxyExts(BComponent c)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BProxyExt)
      {
        ((BProxyExt)child).updateStatus();
        if (child.getParent() instanceof BControlPoint) ((BControlPoint)child.getParent()).execute();
      }
      else updateProxyExts(child);
    }
  }

  public String toString(Context cx)
  {
    String n = getName();
    return n == null ? super.toString(cx) : n;
  }
}
