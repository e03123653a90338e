// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of requests. The response timeout and retry count not set here are taken from the
 * communicator's receiver and transmitter when the request is communicated.
 */
public abstract class BDdfRequest
  extends BComponent
  implements BIDdfRequest
{
  public static final Property deviceId = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getDeviceId() { return (BDdfIdParams)get(deviceId); }
  public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfRequest.class);

  protected BDdfRequest() {}

  protected BDdfRequest(BRelTime responseTimeout, int retryCount)
  {
    this.responseTimeout = responseTimeout;
    this.remainingRetryCount = retryCount;
  }

  /** True when this request may be sent together with others of its kind. */
  public boolean isGroupable() { return false; }

  public byte[] toByteArray() { return new byte[0]; }

  public BRelTime getResponseTimeout() { return responseTimeout; }

  public void setResponseTimeout(BRelTime t) { responseTimeout = t; }

  public int getRemainingRetryCount() { return remainingRetryCount; }

  public void setRemainingRetryCount(int n) { remainingRetryCount = n; }

  private volatile BRelTime responseTimeout;
  private volatile int remainingRetryCount = -1;
}
