// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import javax.baja.status.BStatusValue;

/** Something a write request writes for (a proxy point): told of the success or the failure. */
public interface IDdfWritable
{
  void writeOk(BStatusValue value);

  void writeFail(String cause);
}
