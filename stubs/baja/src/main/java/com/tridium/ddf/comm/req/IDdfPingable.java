// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

/** Something a ping request pings (a device): told of the success or the failure. */
public interface IDdfPingable
{
  void pingOk();

  void pingFail(String cause);
}
