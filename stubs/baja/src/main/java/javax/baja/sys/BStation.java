// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;

import javax.baja.space.BComponentSpace;

/**
 * Root component of a station. Making one gives it a component space (handles, ord lookups).
 * startStation() makes it the station of Sys, starts the tree, marks the station started and
 * calls stationStarted() then atSteadyState() on every component; stopStation() stops it.
 */
public class BStation
  extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);

  public BStation()
  {
    mount(new BComponentSpace(this));
  }

  public void startStation()
  {
    Sys.setStation(this);
    start();
    Sys.setStationStarted(true);
    stationStartedTree();
    Sys.setSteadyState(true);
    steadyStateTree();
  }

  public void stopStation()
  {
    stop();
    Sys.setStation(null);
  }

  BComponent findService(Type type)
  {
    BComponent[] all = findServices(type);
    return all.length == 0 ? null : all[0];
  }

  BComponent[] findServices(Type type)
  {
    List<BComponent> list = new ArrayList<>();
    collect(this, type, list);
    return list.toArray(new BComponent[0]);
  }

  private static void collect(BComponent c, Type type, List<BComponent> list)
  {
    if (c instanceof BIService)
    {
      for (Type t : ((BIService)c).getServiceTypes()) if (t != null && t.is(type)) { list.add(c); break; }
    }
    for (BComponent k : c.getChildComponents()) collect(k, type, list);
  }
}
