// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.Context;

/** A response to a discovery request: the objects it found. */
public interface BIDdfDiscoverResponse
  extends BIDdfResponse
{
  BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx);
}
