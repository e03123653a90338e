// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.IDdfTransmitAckResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Matches received frames to the requests sent: the transmitter calls beginTransaction before
 * sending and scheduleToCheckForTimeout after; the receiver calls frameReceived with each frame.
 * After the request's response timeout doCheckOutstandingTimeout(request) is called.
 */
public abstract class BDdfTransactionMgr
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfTransactionMgr.class);

  public BDdfCommunicator getDdfCommunicator() { return getParent() instanceof BDdfCommunicator ? (BDdfCommunicator)getParent() : null; }

  /** Called before the request is sent; may wait until the line is free. */
  protected abstract void beginTransaction(BIDdfRequest req) throws Exception;

  /** Called with each frame the receiver got. */
  protected abstract void frameReceived(IDdfDataFrame frame);

  /** Called when the request's response timeout has passed since it was sent. */
  public abstract void doCheckOutstandingTimeout(BIDdfRequest req);

  public void scheduleToCheckForTimeout(BIDdfRequest req)
  {
    BRelTime t = req.getResponseTimeout();
    long ms = t == null ? 0 : t.getMillis();
    ScheduledFuture<?> f = timer().schedule(() -> {
      timeouts.remove(req);
      try { doCheckOutstandingTimeout(req); }
      catch (RuntimeException e) { if (getDdfCommunicator() != null) getDdfCommunicator().getLog().error("timeout check", e); }
    }, ms, TimeUnit.MILLISECONDS);
    ScheduledFuture<?> old = timeouts.put(req, f);
    if (old != null) old.cancel(false);
  }

  public void reScheduleToCheckForTimeout(BIDdfRequest req)
  {
    ScheduledFuture<?> old = timeouts.remove(req);
    if (old != null) old.cancel(false);
    scheduleToCheckForTimeout(req);
  }

  /** False only for a multi-frame response still waiting for frames. */
  public boolean isCompletedResponse(BIDdfResponse rsp)
  {
    return !(rsp instanceof BIDdfMultiFrameResponse) || ((BIDdfMultiFrameResponse)rsp).isComplete();
  }

  public void transmitRspAckBytes(IDdfTransmitAckResponse rsp)
  {
    try { getDdfCommunicator().getTransmitter().transmitBytes(rsp.getAckBytes()); }
    catch (Exception e) { getDdfCommunicator().getLog().error("ack", e); }
  }

  public void routeToUnsolicited(IDdfDataFrame frame)
  {
    BDdfCommunicator c = getDdfCommunicator();
    if (c != null && c.getUnsolicitedMgr() != null) c.getUnsolicitedMgr().processUnsolicitedFrame(frame);
  }

  public void stopTransactionMgr()
  {
    for (ScheduledFuture<?> f : timeouts.values()) f.cancel(false);
    timeouts.clear();
    ScheduledExecutorService t = timer;
    timer = null;
    if (t != null) t.shutdownNow();
  }

  private synchronized ScheduledExecutorService timer()
  {
    if (timer == null)
    {
      timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread th = new Thread(r, "DdfTimeouts");
        th.setDaemon(true);
        return th;
      });
    }
    return timer;
  }

  private volatile ScheduledExecutorService timer;
  private final Map<BIDdfRequest, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();
}
