// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/** A folder of devices (or of more device folders) inside a device network. */
public class BDeviceFolder
  extends BFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceFolder.class);

  /** The network this folder is in, or null. */
  public BDeviceNetwork getNetwork()
  {
    for (BComponent c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDeviceNetwork) return (BDeviceNetwork)c;
    return null;
  }

  public boolean isChildLegal(BComponent child) { return !(child instanceof BDeviceNetwork); }
}
