// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.BDdfCommDevice;
import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Pings a device; the pingable sources (the device) get pingOk/pingFail. */
public abstract class BDdfPingRequest
  extends BDdfRequest
{
  public static final Property pingParameters = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getPingParameters() { return (BDdfIdParams)get(pingParameters); }
  public void setPingParameters(BDdfIdParams v) { set(pingParameters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPingRequest.class);

  public BDdfPingRequest() {}

  /** A ping of the device: its id and ping parameters, the device as pingable source. */
  public BDdfPingRequest(BDdfDevice device)
  {
    if (device == null) return;
    if (device.getDeviceId() != null) setDeviceId((BDdfIdParams)device.getDeviceId().newCopy());
    if (device instanceof BDdfCommDevice)
    {
      BDdfIdParams p = ((BDdfCommDevice)device).getPingParameters();
      if (p != null) setPingParameters((BDdfIdParams)p.newCopy());
    }
    if (device instanceof IDdfPingable) setPingableSource(new IDdfPingable[] { (IDdfPingable)device });
  }

  public BDdfPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfDevice device)
  {
    this(device);
    setResponseTimeout(responseTimeout);
    setRemainingRetryCount(maxRetryCount);
  }

  public BDdfPingRequest(BDdfIdParams deviceId, BIDdfPingParams pingParams)
  {
    if (deviceId != null) setDeviceId((BDdfIdParams)deviceId.newCopy());
    if (pingParams instanceof BDdfIdParams) setPingParameters((BDdfIdParams)((BValue)pingParams).newCopy());
  }

  public BDdfPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfIdParams deviceId, BIDdfPingParams pingParams)
  {
    this(deviceId, pingParams);
    setResponseTimeout(responseTimeout);
    setRemainingRetryCount(maxRetryCount);
  }

  public IDdfPingable[] getPingableSource() { return pingableSource; }

  public void setPingableSource(IDdfPingable[] source) { pingableSource = source == null ? new IDdfPingable[0] : source; }

  private volatile IDdfPingable[] pingableSource = new IDdfPingable[0];
}
