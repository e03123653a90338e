// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The points of a BACnet device. */
public class BBacnetPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointDeviceExt.class);

  public Type getDeviceType() { return BBacnetDevice.TYPE; }

  public Type getPointFolderType() { return BBacnetPointFolder.TYPE; }

  public Type getProxyExtType() { return BBacnetNumericProxyExt.TYPE; }
}
