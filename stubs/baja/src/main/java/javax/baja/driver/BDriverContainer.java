// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's "Drivers" folder: holds the device networks. */
public class BDriverContainer
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverContainer.class);

  public BDeviceNetwork[] getNetworks() { return getChildren(BDeviceNetwork.class); }

  public boolean isChildLegal(BComponent child) { return true; }
}
