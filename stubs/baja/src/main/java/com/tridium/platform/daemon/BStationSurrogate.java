// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.platform.daemon;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A station as seen by the platform daemon. */
public class BStationSurrogate
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSurrogate.class);

  public static BStationSurrogate make(Object session, String stationName) { BStationSurrogate s = new BStationSurrogate(); s.name = stationName; return s; }

  /** Asks the daemon to kill the station; there is no daemon in this stand-in. */
  public void killStationAsync() { throw new IllegalStateException("no local platform daemon to stop " + name); }

  private String name;
}
