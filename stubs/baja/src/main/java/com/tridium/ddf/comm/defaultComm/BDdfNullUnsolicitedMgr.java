// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Drops unsolicited frames. */
public class BDdfNullUnsolicitedMgr
  extends BDdfUnsolicitedMgr
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfNullUnsolicitedMgr.class);
}
