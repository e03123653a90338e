// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

import javax.baja.sys.BInterface;

/** Something a discovery found. */
public interface BIDdfDiscoveryObject
  extends BInterface
{
}
