// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * The points of a ddf device; a driver's subclass may declare the "discoveryPreferences" of point
 * discovery. The submitDiscoveryJob action runs a point discovery job through the device's
 * communicator.
 */
public abstract class BDdfPointDeviceExt
  extends BPointDeviceExt
  implements IDdfFacetConst, BIDdfDiscoveryHost
{
  /** Starts a point discovery job with the given preferences; returns the job's ord. */
  public static final Action submitDiscoveryJob = newAction(0, new BDdfAutoDiscoveryPreferences(), null);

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

  /** The communicator of the device these points are in. */
  public BDdfCommunicator getDdfCommunicator()
  {
    return getParent() instanceof BDdfCommDevice ? ((BDdfCommDevice)getParent()).getDdfCommunicator() : null;
  }

  /** Runs an automatic discovery job for these points with a copy of the preferences. */
  public BOrd doSubmitDiscoveryJob(BDdfAutoDiscoveryPreferences prefs)
  {
    BDdfAutoDiscoveryJob job = new BDdfAutoDiscoveryJob(this);
    job.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());
    return job.submit(null);
  }
}
