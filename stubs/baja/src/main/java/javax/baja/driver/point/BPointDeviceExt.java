// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The "points" of a device: holds its proxy points and point folders. */
public abstract class BPointDeviceExt
  extends BDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);

  /** The type of point folder of this driver. */
  public Type getPointFolderType() { return BPointFolder.TYPE; }

  /** The type of proxy extension of this driver. */
  public abstract Type getProxyExtType();

  /** The proxy points under this extension, those in point folders included. */
  public BControlPoint[] getPoints()
  {
    List<BControlPoint> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BControlPoint[0]);
  }

  private static void collect(BComponent c, List<BControlPoint> list)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BControlPoint) list.add((BControlPoint)child);
      else collect(child, list);
    }
  }
}
