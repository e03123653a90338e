// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

/** A response the device wants acknowledged with the given bytes. */
public interface IDdfTransmitAckResponse
{
  byte[] getAckBytes();
}
