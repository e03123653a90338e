// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet;

import javax.baja.bacnet.config.BBacnetConfigDeviceExt;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.bacnet.util.PollList;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A remote BACnet device: its address, configuration (device object) and points. The stand-in has
 * no BACnet link: each read of a poll fails and a ping counts as failed.
 */
public class BBacnetDevice
  extends BDevice
{
  public static final Property address = newProperty(0, new BBacnetAddress(), null);
  public BBacnetAddress getAddress() { return (BBacnetAddress)get(address); }
  public void setAddress(BBacnetAddress v) { set(address, v, null); }

  public static final Property config = newProperty(0, new BBacnetConfigDeviceExt(), null);
  public BBacnetConfigDeviceExt getConfig() { return (BBacnetConfigDeviceExt)get(config); }

  public static final Property points = newProperty(0, new BBacnetPointDeviceExt(), null);
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDevice.class);

  public Type getNetworkType() { return BBacnetNetwork.TYPE; }

  public BBacnetObjectIdentifier getObjectId() { return getConfig().getDeviceObject().getObjectId(); }

  /**
   * Reads the values of the poll list's proxy points from the device; true when no read failed.
   * With no link every read fails (readFail), so only a list with nothing to read succeeds.
   */
  public boolean poll(PollList pollList)
  {
    BBacnetProxyExt[] exts = pollList.getProxyExts();
    for (BBacnetProxyExt ext : exts) ext.readFail("no BACnet link");
    return exts.length == 0;
  }

  public void doPing() throws Exception { pingFail("no BACnet link"); }
}
