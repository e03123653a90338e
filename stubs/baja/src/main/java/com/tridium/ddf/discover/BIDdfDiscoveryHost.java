// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;

import javax.baja.sys.BInterface;
import javax.baja.util.BFolder;

/** What a discovery runs for (a network, a device's points): its preferences and communicator. */
public interface BIDdfDiscoveryHost
  extends BInterface
{
  BDdfDiscoveryPreferences getDiscoveryPreferences();

  BFolder getDiscoveryFolder();

  BDdfCommunicator getDdfCommunicator();
}
