// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.driver.BDevice;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A device of the driver framework, identified by its "deviceId" property (declared by the driver). */
public abstract class BDdfDevice
  extends BDevice
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDevice.class);

  public BDdfIdParams getDeviceId()
  {
    BValue v = getProperty("deviceId") == null ? null : get("deviceId");
    return v instanceof BDdfIdParams ? (BDdfIdParams)v : null;
  }
}
