// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.ping;

import javax.baja.driver.BDevice;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The ping state of a device or network: down after a failed ping, up after a good one. The
 * running device it belongs to updates its status with each result.
 */
public class BPingHealth
  extends BStruct
{
  public static final Property down = newProperty(Flags.READONLY, false, null);
  public boolean getDown() { return getBoolean(down); }
  public void setDown(boolean v) { setBoolean(down, v, null); }

  public static final Property lastOkTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }
  public void setLastOkTime(BAbsTime v) { set(lastOkTime, v, null); }

  public static final Property lastFailTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }
  public void setLastFailTime(BAbsTime v) { set(lastFailTime, v, null); }

  public static final Property lastFailCause = newProperty(Flags.READONLY, "", null);
  public String getLastFailCause() { return getString(lastFailCause); }
  public void setLastFailCause(String v) { setString(lastFailCause, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);

  public boolean isDown() { return getDown(); }

  public void pingOk()
  {
    setLastOkTime(BAbsTime.now());
    setDown(false);
    updateDevice();
  }

  public void pingFail(String cause)
  {
    setLastFailTime(BAbsTime.now());
    setLastFailCause(cause == null ? "" : cause);
    setDown(true);
    updateDevice();
  }

  private void updateDevice()
  {
    BComplex p = getParent();
    if (p instanceof BDevice && ((BDevice)p).isRunning()) ((BDevice)p).updateStatus();
  }
}
