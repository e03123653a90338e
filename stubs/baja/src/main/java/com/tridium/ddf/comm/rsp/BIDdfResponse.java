// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BInterface;

/** A response of a device to a request. */
public interface BIDdfResponse
  extends BInterface
{
  /** The id of the device that answered (that of the request). */
  BDdfIdParams getDeviceId();
}
