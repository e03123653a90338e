// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.singleTransaction;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One request on the line at a time: a request waits in beginTransaction until the outstanding one
 * got its response or timed out (after its retries).
 */
public class BDdfSingleTransactionMgr
  extends BDdfTransactionMgr
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfSingleTransactionMgr.class);

  protected void beginTransaction(BIDdfRequest req) throws Exception
  {
    synchronized (lock)
    {
      while (outstanding != null) lock.wait();
      outstanding = req;
    }
  }

  protected void frameReceived(IDdfDataFrame frame)
  {
    synchronized (lock)
    {
      if (outstanding == null) { routeToUnsolicited(frame); return; }
      try
      {
        BIDdfResponse rsp = DdfRequestUtil.processReceive(outstanding, frame);
        if (rsp == null) { routeToUnsolicited(frame); return; }
        if (!isCompletedResponse(rsp)) { reScheduleToCheckForTimeout(outstanding); return; }
        BIDdfRequest req = outstanding;
        outstanding = null;
        lock.notifyAll();
        DdfRequestUtil.processResponse(req, rsp);
      }
      catch (DdfResponseException e)
      {
        BIDdfRequest req = outstanding;
        outstanding = null;
        lock.notifyAll();
        DdfRequestUtil.processErrorResponse(req, e);
      }
    }
  }

  public void doCheckOutstandingTimeout(BIDdfRequest req)
  {
    synchronized (lock)
    {
      if (outstanding != req) return;
      if (req.getRemainingRetryCount() > 0)
      {
        req.setRemainingRetryCount(req.getRemainingRetryCount() - 1);
        try
        {
          getDdfCommunicator().getTransmitter().forceTransmit(req);
          getDdfCommunicator().getTransmitter().setRetransmissionCount(getDdfCommunicator().getTransmitter().getRetransmissionCount() + 1);
        }
        catch (Exception e) { getDdfCommunicator().getLog().error("retransmit", e); }
        scheduleToCheckForTimeout(req);
        return;
      }
      outstanding = null;
      lock.notifyAll();
    }
    DdfRequestUtil.processTimeout(req);
  }

  public void stopTransactionMgr()
  {
    super.stopTransactionMgr();
    synchronized (lock)
    {
      outstanding = null;
      lock.notifyAll();
    }
  }

  private final Object lock = new Object();
  private BIDdfRequest outstanding;
}
