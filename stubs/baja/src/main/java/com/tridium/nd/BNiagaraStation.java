// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.nd;

import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A station of the station network (the local one or a remote one). */
public class BNiagaraStation
  extends BDevice
{
  public static final Property stationName = newProperty(0, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  public Type getNetworkType() { return BNiagaraNetwork.TYPE; }
}
