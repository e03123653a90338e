// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A ddf device with its own communicator (its "communicator" property, else the network's). A ping
 * sends the ping request named by the device id (getPingRequestType) with the device's
 * "pingParameters"; the answer calls pingOk/pingFail.
 */
public abstract class BDdfCommDevice
  extends BDdfDevice
  implements IDdfPingable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommDevice.class);

  public BDdfIdParams getPingParameters()
  {
    BValue v = getProperty("pingParameters") == null ? null : get("pingParameters");
    return v instanceof BDdfIdParams ? (BDdfIdParams)v : null;
  }

  /** The communicator of this device, or that of its network. */
  public BDdfCommunicator getDdfCommunicator()
  {
    BValue v = getProperty("communicator") == null ? null : get("communicator");
    if (v instanceof BDdfCommunicator) return (BDdfCommunicator)v;
    BDeviceNetwork n = getNetwork();
    if (n instanceof BDdfCommNetwork) return ((BDdfCommNetwork)n).getDdfCommunicator();
    return null;
  }

  public void doPing() throws Exception
  {
    BDdfIdParams id = getDeviceId();
    Type t = id == null ? null : id.getPingRequestType();
    if (t == null) { pingOk(); return; }
    BDdfCommunicator comm = getDdfCommunicator();
    if (comm == null) { pingFail("no communicator"); return; }
    BObject o = t.getInstance();
    BDdfPingRequest req = (BDdfPingRequest)o;
    req.setDeviceId((BDdfIdParams)id.newCopy());
    BDdfIdParams pp = getPingParameters();
    if (pp != null) req.setPingParameters((BDdfIdParams)pp.newCopy());
    req.setPingableSource(new IDdfPingable[] { this });
    comm.communicate(req);
  }
}
