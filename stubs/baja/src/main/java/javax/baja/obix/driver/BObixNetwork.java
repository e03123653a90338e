// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.obix.driver;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The oBIX network with its server settings. */
public class BObixNetwork
  extends BDeviceNetwork
{
  public static final Property server = newProperty(0, new BObixServer(), null);
  public BObixServer getServer() { return (BObixServer)get(server); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixNetwork.class);

  public Type getDeviceType() { return BDevice.TYPE; }

  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
