// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

/** A response that comes in several frames; complete after the last one. */
public interface BIDdfMultiFrameResponse
  extends BIDdfResponse
{
  boolean isComplete();
}
