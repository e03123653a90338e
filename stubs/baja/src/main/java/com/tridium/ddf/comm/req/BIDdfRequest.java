// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;

/** A request to a device, sent by a communicator's transmitter. */
public interface BIDdfRequest
  extends BInterface
{
  BDdfIdParams getDeviceId();

  void setDeviceId(BDdfIdParams id);

  /** The bytes to send. */
  byte[] toByteArray();

  /** Makes the response from a received frame; null when the frame does not answer this request. */
  BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException;

  BRelTime getResponseTimeout();

  void setResponseTimeout(BRelTime t);

  int getRemainingRetryCount();

  void setRemainingRetryCount(int n);
}
