// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.util.concurrent.LinkedBlockingQueue;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The communication stack of a device or network. Its parts are properties a driver's subclass
 * declares: "transmitter", "receiver", "transactionManager", "pollScheduler", "unsolicitedMgr"
 * (the base finds them by name). communicate(request) queues the request; a transmit thread hands
 * each one to the transmitter. While running (startCommunicating .. stopCommunicating) the receiver
 * reads frames and gives them to the transaction manager.
 */
public abstract class BDdfCommunicator
  extends BComponent
  implements IDdfFacetConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCommunicator.class);

  public BDdfTransmitter getTransmitter() { return (BDdfTransmitter)part("transmitter"); }

  public BDdfReceiver getReceiver() { return (BDdfReceiver)part("receiver"); }

  public BDdfTransactionMgr getTransactionManager() { return (BDdfTransactionMgr)part("transactionManager"); }

  public BDdfPollScheduler getPollScheduler() { return (BDdfPollScheduler)part("pollScheduler"); }

  public BDdfUnsolicitedMgr getUnsolicitedMgr() { return (BDdfUnsolicitedMgr)part("unsolicitedMgr"); }

  public BDdfTransmitter getDdfTransmitter() { return getTransmitter(); }

  public BDdfReceiver getDdfReceiver() { return getReceiver(); }

  public Log getLog() { return Log.getLog("ddf"); }

  private BValue part(String name) { return getProperty(name) == null ? null : get(name); }

  /** Queues the request for the transmitter; unset timeout and retries come from the receiver and transmitter. */
  public void communicate(BIDdfRequest req)
  {
    if (req.getResponseTimeout() == null && getReceiver() != null) req.setResponseTimeout(getReceiver().getResponseTimeout());
    if (req.getRemainingRetryCount() < 0 && getTransmitter() != null) req.setRemainingRetryCount(getTransmitter().getMaxRetryCount());
    if (!communicating)
    {
      DdfRequestUtil.processErrorResponse(req, new DdfResponseException("communicator not running"));
      return;
    }
    queue.add(req);
  }

  public void startCommunicating()
  {
    if (communicating) return;
    communicating = true;
    if (getReceiver() != null)
    {
      getReceiver().startReceiver();
      getReceiver().startReadThread();
    }
    Thread t = new Thread(this::transmitLoop, "DdfTransmit:" + (getParent() == null ? "" : getParent().getName()));
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public void stopCommunicating()
  {
    communicating = false;
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
    if (getReceiver() != null) getReceiver().stopReceiver();
    if (getTransactionManager() != null) getTransactionManager().stopTransactionMgr();
    queue.clear();
  }

  public boolean isCommunicating() { return communicating; }

  public void started() throws Exception
  {
    startCommunicating();
  }

  public void stopped() throws Exception
  {
    stopCommunicating();
  }

  private void transmitLoop()
  {
    while (communicating)
    {
      BIDdfRequest req;
      try { req = queue.take(); }
      catch (InterruptedException e) { continue; }
      try { getTransmitter().transmit(req); }
      catch (InterruptedException e) { /* stopping */ }
      catch (Exception e) { getLog().error("transmit", e); }
    }
  }

  private final LinkedBlockingQueue<BIDdfRequest> queue = new LinkedBlockingQueue<>();
  private volatile boolean communicating;
  private volatile Thread thread;
}
