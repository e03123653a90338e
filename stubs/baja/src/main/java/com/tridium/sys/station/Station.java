// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.sys.station;

import javax.baja.log.Log;
import javax.baja.sys.Sys;

/** The running station process. */
public final class Station
{
  private Station() {}

  /** Saves the station (this stand-in keeps the station in memory: it only logs the request). */
  public static void saveSync()
  {
    Log.getLog("station").message("save requested" + (Sys.getStation() == null ? "" : " for " + Sys.getStation().getStationName()));
  }
}
