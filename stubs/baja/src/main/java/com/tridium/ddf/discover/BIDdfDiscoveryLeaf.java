// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

import javax.baja.registry.TypeInfo;

/** A discovered thing that can be added to the station as one of the given types. */
public interface BIDdfDiscoveryLeaf
  extends BIDdfDiscoveryObject
{
  String getDiscoveryName();

  TypeInfo[] getValidDatabaseTypes();
}
