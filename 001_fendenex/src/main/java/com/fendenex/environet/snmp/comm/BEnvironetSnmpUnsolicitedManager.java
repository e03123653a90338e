/*
 * Logs each unsolicited received frame as a core warning, showing the frame size and a byte dump
 * of its contents; the frame is not otherwise acted on.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfNullUnsolicitedMgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class handles unsolicited frames. It furnishes a reasonable default (log it).
 */
public class BEnvironetSnmpUnsolicitedManager extends BDdfNullUnsolicitedMgr
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpUnsolicitedManager.class);

  /**
   * Builds a single warning line, e.g. "Got unsolicited Frame: sz=12  contents=..." for a 12-byte
   * frame.
   */
  public void processUnsolicitedFrame(IDdfDataFrame receivedFrame)
  {
    StringBuilder buf = new StringBuilder();
    buf.append("Got unsolicited Frame: ");
    buf.append("sz=");
    buf.append(receivedFrame.getFrameSize());
    buf.append("  ");
    buf.append("contents=");
    buf.append(EnvironetLogging.dumpBytes(receivedFrame.getFrameBytes(), receivedFrame.getFrameSize()));
    EnvironetLogging.coreWarning(this, buf.toString());
  }
}
