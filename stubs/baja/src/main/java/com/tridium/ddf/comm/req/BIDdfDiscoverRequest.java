// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;

/** A request a discovery sends; its response is given to the discoverer. */
public interface BIDdfDiscoverRequest
  extends BIDdfRequest
{
  IDdfDiscoverer getDiscoverer();

  void setDiscoverer(IDdfDiscoverer discoverer);

  BDdfIdParams getDiscoverParameters();

  void setDiscoverParameters(BDdfIdParams params);
}
