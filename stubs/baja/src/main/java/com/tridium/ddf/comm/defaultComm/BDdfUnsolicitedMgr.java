// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Gets the received frames that answer no outstanding request. */
public abstract class BDdfUnsolicitedMgr
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfUnsolicitedMgr.class);

  public BDdfCommunicator getDdfCommunicator() { return getParent() instanceof BDdfCommunicator ? (BDdfCommunicator)getParent() : null; }

  public void processUnsolicitedFrame(IDdfDataFrame frame) {}
}
