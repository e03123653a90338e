// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover;

/** Gets the outcome of the discovery requests it sent. */
public interface IDdfDiscoverer
{
  void discoverOk(BIDdfDiscoveryObject[] found);

  void discoverFail(String cause);
}
