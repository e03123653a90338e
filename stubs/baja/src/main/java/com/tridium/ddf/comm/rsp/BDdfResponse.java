// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Base of responses; the framework sets the device id from the request it answers. */
public class BDdfResponse
  extends BStruct
  implements BIDdfResponse
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfResponse.class);

  public BDdfIdParams getDeviceId() { return deviceId; }

  public void setDeviceId(BDdfIdParams deviceId) { this.deviceId = deviceId; }

  private BDdfIdParams deviceId;
}
