// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.point;

import com.tridium.ddf.BDdfCommDevice;
import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.poll.BDdfPollScheduler;
import com.tridium.ddf.poll.BIDdfPollable;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A ddf proxy extension. Its driver's subclass declares "readParameters", "writeParameters" and
 * "pointId" (read by name here). Subscribed (readSubscribed) it is polled by the poll scheduler of
 * its device's communicator; a poll sends the read request named by the read parameters. A change
 * of a writable point's value sends the write request named by the write parameters.
 */
public abstract class BDdfProxyExt
  extends BProxyExt
  implements IDdfReadable, IDdfWritable, BIDdfPollable, IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfProxyExt.class);

  public BDdfIdParams getReadParameters() { return params("readParameters"); }

  public BDdfIdParams getWriteParameters() { return params("writeParameters"); }

  public BDdfIdParams getPointId() { return params("pointId"); }

  private BDdfIdParams params(String name)
  {
    BValue v = getProperty(name) == null ? null : get(name);
    return v instanceof BDdfIdParams ? (BDdfIdParams)v : null;
  }

  public BPollFrequency getPollFrequency() { return BPollFrequency.normal; }

  public BDdfCommunicator getDdfCommunicator()
  {
    BDevice d = getDevice();
    return d instanceof BDdfCommDevice ? ((BDdfCommDevice)d).getDdfCommunicator() : null;
  }

  private BDdfPollScheduler getPollScheduler()
  {
    BDdfCommunicator c = getDdfCommunicator();
    return c == null ? null : c.getPollScheduler();
  }

  /** Starts polling this proxy. */
  public void readSubscribed(Context cx)
  {
    BDdfPollScheduler s = getPollScheduler();
    if (s != null) s.subscribe((BIDdfPollable)this);
  }

  /** Stops polling this proxy. */
  public void readUnsubscribed(Context cx)
  {
    BDdfPollScheduler s = getPollScheduler();
    if (s != null) s.unsubscribe((BIDdfPollable)this);
  }

  public BIDdfReadRequest makePollRequest()
  {
    BDdfIdParams rp = getReadParameters();
    Type t = rp == null ? null : rp.getReadRequestType();
    if (t == null) return null;
    BObject o = t.getInstance();
    BDdfReadRequest req = (BDdfReadRequest)o;
    BDdfIdParams id = deviceId();
    if (id != null) req.setDeviceId((BDdfIdParams)id.newCopy());
    req.setReadParameters((BDdfIdParams)rp.newCopy());
    req.setReadableSource(new IDdfReadable[] { this });
    return req;
  }

  protected boolean write(Context cx) throws Exception
  {
    BDdfIdParams wp = getWriteParameters();
    Type t = wp == null ? null : wp.getWriteRequestType();
    BDdfCommunicator comm = getDdfCommunicator();
    if (t == null || comm == null) return false;
    BDdfWriteRequest req = (BDdfWriteRequest)t.getInstance();
    BDdfIdParams id = deviceId();
    if (id != null) req.setDeviceId((BDdfIdParams)id.newCopy());
    req.setWriteParameters((BDdfIdParams)wp.newCopy());
    req.setWritableSource(new IDdfWritable[] { this });
    comm.communicate(req);
    return true;
  }

  private BDdfIdParams deviceId()
  {
    BDevice d = getDevice();
    return d instanceof BDdfDevice ? ((BDdfDevice)d).getDeviceId() : null;
  }

  public void proxyExtStarted()
  {
    if (getEnabled()) readSubscribed(null);
  }

  public void proxyExtStopped()
  {
    readUnsubscribed(null);
  }
}
