// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/** A folder of proxy points inside a device's points. */
public class BPointFolder
  extends BFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointFolder.class);

  /** The device this folder is in, or null. */
  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDevice) return (BDevice)c;
    return null;
  }
}
