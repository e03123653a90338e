// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.nd;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The network of stations; localStation describes this station. */
public class BNiagaraNetwork
  extends BDeviceNetwork
{
  public static final Property localStation = newProperty(0, new BNiagaraStation(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  /** This station, named after the running station when it has no name set. */
  public BNiagaraStation getLocalStation()
  {
    BNiagaraStation s = (BNiagaraStation)get(localStation);
    if (s.getStationName().isEmpty() && Sys.getStation() instanceof BStation)
    {
      String n = ((BStation)Sys.getStation()).getStationName();
      if (n != null) s.setStationName(n);
    }
    return s;
  }

  public Type getDeviceType() { return BNiagaraStation.TYPE; }

  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
