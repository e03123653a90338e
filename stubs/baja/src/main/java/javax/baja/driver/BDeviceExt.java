// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A component inside a device (its points, its schedules, ...). */
public abstract class BDeviceExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceExt.class);

  /** The device holding this extension, or null. */
  public BDevice getDevice()
  {
    return getParent() instanceof BDevice ? (BDevice)getParent() : null;
  }

  /** The type of device this extension goes in. */
  public Type getDeviceType() { return BDevice.TYPE; }
}
