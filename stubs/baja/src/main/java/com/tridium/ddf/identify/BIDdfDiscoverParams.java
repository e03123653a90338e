// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

/** Parameters a discovery steps through from a first to a last value. */
public interface BIDdfDiscoverParams
  extends BInterface
{
  BIDdfDiscoverParams getFirst();

  BIDdfDiscoverParams getLast();

  BIDdfDiscoverParams getNext();

  boolean isAfter(BIDdfDiscoverParams other);

  /** Number of steps from this to other. */
  int countTo(BIDdfDiscoverParams other);

  Type getDiscoverRequestType();

  Type[] getDiscoverRequestTypes();

  /** The type of the objects a discovery with these parameters finds. */
  Type getDiscoveryLeafType();
}
