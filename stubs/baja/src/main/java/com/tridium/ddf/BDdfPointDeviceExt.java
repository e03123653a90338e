// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import com.tridium.ddf.discover.BDdfDiscoveryPreferences;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/** The points of a ddf device; a driver's subclass may declare the "discoveryPreferences" of point discovery. */
public abstract class BDdfPointDeviceExt
  extends BPointDeviceExt
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointDeviceExt.class);

  public BDdfDiscoveryPreferences getDiscoveryPreferences()
  {
    BValue v = getProperty("discoveryPreferences") == null ? null : get("discoveryPreferences");
    return v instanceof BDdfDiscoveryPreferences ? (BDdfDiscoveryPreferences)v : null;
  }

  /** Where discovered points are put; null: kept in the discovery job. */
  public BFolder getDiscoveryFolder() { return null; }

  public Type getPointFolderType() { return BDdfPointFolder.TYPE; }
}
