// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm;

/** Bytes received from (or to send to) a device; only the first getFrameSize() bytes count. */
public interface IDdfDataFrame
{
  byte[] getFrameBytes();

  int getFrameSize();
}
