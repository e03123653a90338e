// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A network of devices: holds devices and device folders and the ping monitor that pings them.
 * Status is disabled when not enabled, else ok.
 */
public abstract class BDeviceNetwork
  extends BComponent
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

  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }
  public void setMonitor(BPingMonitor v) { set(monitor, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** The type of the devices of this network. */
  public abstract Type getDeviceType();

  /** The type of the device folders of this network. */
  public abstract Type getDeviceFolderType();

  /** The devices of this network, those in device folders included. */
  public BDevice[] getDevices()
  {
    List<BDevice> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BDevice[0]);
  }

  private static void collect(BComponent c, List<BDevice> list)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BDevice) list.add((BDevice)child);
      else if (child instanceof BDeviceFolder) collect(child, list);
    }
  }

  public void started() throws Exception
  {
    updateStatus();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p.getName().equals("enabled"))
    {
      updateStatus();
      for (BDevice d : getDevices()) d.updateStatus();
    }
  }

  public void updateStatus()
  {
    setStatus(getEnabled() ? BStatus.ok : BStatus.disabled);
  }
}
