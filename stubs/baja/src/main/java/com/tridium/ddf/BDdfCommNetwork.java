// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BasicContext;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * A ddf network; a driver's subclass may declare a "communicator" shared by devices without their
 * own and the "discoveryPreferences" of its device discovery. The submitDiscoveryJob action runs
 * doSubmitDiscoveryJob(preferences), which a driver may replace with its own job.
 */
public abstract class BDdfCommNetwork
  extends BDeviceNetwork
  implements BIDdfDiscoveryHost, IDdfFacetConst
{
  /** The context a device discovery job of the network is submitted with. */
  public static final Context DEV_NETWORK_DISCOVER_ACTION = new BasicContext(BFacets.make("ddfAction", "discoverDevices"));

  /** Starts a device discovery job with the given preferences; returns the job's ord. */
  public static final Action submitDiscoveryJob = newAction(0, new BDdfAutoDiscoveryPreferences(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommNetwork.class);

  /** Runs an automatic discovery job for this network with a copy of the preferences. */
  public BOrd doSubmitDiscoveryJob(BDdfAutoDiscoveryPreferences prefs)
  {
    BDdfAutoDiscoveryJob job = new BDdfAutoDiscoveryJob(this);
    job.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());
    return job.submit(DEV_NETWORK_DISCOVER_ACTION);
  }

  public BDdfCommunicator getDdfCommunicator()
  {
    BValue v = getProperty("communicator") == null ? null : get("communicator");
    return v instanceof BDdfCommunicator ? (BDdfCommunicator)v : null;
  }

  public BDdfDiscoveryPreferences getDiscoveryPreferences()
  {
    BValue v = getProperty("discoveryPreferences") == null ? null : get("discoveryPreferences");
    return v instanceof BDdfDiscoveryPreferences ? (BDdfDiscoveryPreferences)v : null;
  }

  /** Where discovered devices are put; null: kept in the discovery job. */
  public BFolder getDiscoveryFolder() { return null; }
}
