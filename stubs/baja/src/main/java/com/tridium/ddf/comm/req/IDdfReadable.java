// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import javax.baja.status.BStatusValue;

/** Something a read request reads for (a proxy point): gets the value or the failure. */
public interface IDdfReadable
{
  void readOk(BStatusValue value);

  void readFail(String cause);
}
