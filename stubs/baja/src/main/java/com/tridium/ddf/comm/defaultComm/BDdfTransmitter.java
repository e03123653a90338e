// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Sends the communicator's requests: the transaction manager begins the transaction (waiting for
 * the line), forceTransmit sends the request, and the manager is asked to check for its timeout.
 * A subclass may declare its own "maxRetryCount" property; the base reads it by name.
 */
public abstract class BDdfTransmitter
  extends BComponent
{
  public static final Property retransmissionCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getRetransmissionCount() { return getInt(retransmissionCount); }
  public void setRetransmissionCount(int v) { setInt(retransmissionCount, v, null); }

  public static final Property transmitCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getTransmitCount() { return getInt(transmitCount); }
  public void setTransmitCount(int v) { setInt(transmitCount, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransmitter.class);

  public BDdfCommunicator getDdfCommunicator() { return getParent() instanceof BDdfCommunicator ? (BDdfCommunicator)getParent() : null; }

  /** Retries of a request after its first transmission (the "maxRetryCount" property, else 2). */
  public int getMaxRetryCount()
  {
    Property p = getProperty("maxRetryCount");
    return p == null ? 2 : getInt(p);
  }

  public void setMaxRetryCount(int v)
  {
    Property p = getProperty("maxRetryCount");
    if (p != null) setInt(p, v, null);
  }

  /** Sends the request now. */
  public abstract void forceTransmit(BIDdfRequest req) throws Exception;

  /** Sends bytes that acknowledge a response; the base sends nothing. */
  public void transmitBytes(byte[] bytes) throws Exception {}

  /** Runs one transaction for the request (called by the communicator's transmit thread). */
  protected void transmit(BIDdfRequest req) throws Exception
  {
    BDdfTransactionMgr mgr = getDdfCommunicator().getTransactionManager();
    mgr.beginTransaction(req);
    try
    {
      setTransmitCount(getTransmitCount() + 1);
      forceTransmit(req);
    }
    catch (Exception e)
    {
      getDdfCommunicator().getLog().error("transmit failed", e);
      DdfRequestUtil.processErrorResponse(req, new DdfResponseException(String.valueOf(e), e));
    }
    finally
    {
      mgr.scheduleToCheckForTimeout(req);
    }
  }
}
