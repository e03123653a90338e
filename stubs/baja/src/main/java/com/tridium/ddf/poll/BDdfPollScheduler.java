// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.poll;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Polls ddf pollables: each poll communicates the pollable's poll request. */
public class BDdfPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPollScheduler.class);

  public void subscribe(BIDdfPollable pollable) { super.subscribe(pollable); }

  public void unsubscribe(BIDdfPollable pollable) { super.unsubscribe((BIPollable)pollable); }

  public void doPoll(BIPollable pollable) throws Exception
  {
    if (pollable instanceof BIDdfPollable) doPoll((BIDdfPollable)pollable);
  }

  protected void doPoll(BIDdfPollable pollable)
  {
    BIDdfReadRequest req = pollable.makePollRequest();
    BDdfCommunicator comm = pollable.getDdfCommunicator();
    if (req != null && comm != null) comm.communicate(req);
  }
}
