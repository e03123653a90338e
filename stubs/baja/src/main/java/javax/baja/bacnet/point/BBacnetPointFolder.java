// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A folder of BACnet proxy points. */
public class BBacnetPointFolder
  extends BPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointFolder.class);

  /** The BACnet device this folder is in, or null. */
  public BBacnetDevice device()
  {
    return getDevice() instanceof BBacnetDevice ? (BBacnetDevice)getDevice() : null;
  }
}
