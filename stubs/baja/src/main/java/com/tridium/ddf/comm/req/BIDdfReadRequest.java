// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

/** A request that reads values for its readable sources. */
public interface BIDdfReadRequest
  extends BIDdfRequest
{
  IDdfReadable[] getReadableSource();

  void setReadableSource(IDdfReadable[] source);
}
