// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.DdfDataFrame;
import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Reads bytes (readByte) on its own thread, started by the communicator after startReceiver
 * returned, and cuts them into frames: after each byte, while no
 * frame has begun, isStartOfFrame gives the index where the frame begins in the bytes so far (the
 * bytes before it are dropped; negative: none yet, all dropped). A frame is complete when
 * isCompleteFrame says so; if checkFrame accepts it, it goes to the communicator's transaction
 * manager (frameReceived).
 */
public abstract class BDdfReceiver
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReceiver.class);

  public BDdfCommunicator getDdfCommunicator() { return getParent() instanceof BDdfCommunicator ? (BDdfCommunicator)getParent() : null; }

  /** The time to wait for a response (the "responseTimeout" property, else 3 seconds). */
  public BRelTime getResponseTimeout()
  {
    BValue v = getProperty("responseTimeout") == null ? null : get("responseTimeout");
    return v instanceof BRelTime ? (BRelTime)v : BRelTime.makeSeconds(3);
  }

  public void setResponseTimeout(BRelTime t)
  {
    if (getProperty("responseTimeout") != null) set("responseTimeout", t);
  }

  /** Reads the next byte (0..255), blocking until there is one. */
  protected abstract int readByte() throws Exception;

  public int isStartOfFrame(IDdfDataFrame frameSoFar) { return 0; }

  public abstract boolean isCompleteFrame(IDdfDataFrame frameSoFar);

  public boolean checkFrame(IDdfDataFrame frame) { return true; }

  /** Readies the receiver; the communicator then starts its read thread (startReadThread). */
  public void startReceiver()
  {
    stopReceiver();
    alive = true;
  }

  /** Starts reading on the receiver's own thread, once startReceiver (with a subclass's own start) is done. */
  void startReadThread()
  {
    if (!alive || thread != null) return;
    Thread t = new Thread(this::receiveLoop, "DdfReceiver:" + (getParent() == null ? "" : getParent().getName()));
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  public void stopReceiver()
  {
    alive = false;
    Thread t = thread;
    thread = null;
    if (t != null && t != Thread.currentThread()) t.interrupt();
  }

  private void receiveLoop()
  {
    DdfDataFrame frame = new DdfDataFrame();
    boolean begun = false;
    while (alive)
    {
      try
      {
        int b = readByte();
        if (!alive) break;
        frame.writeByte(b);
        if (!begun)
        {
          int start = isStartOfFrame(frame);
          if (start < 0) { frame.reset(); continue; }
          frame.drop(start);
          begun = frame.getFrameSize() > 0;
          if (!begun) continue;
        }
        if (isCompleteFrame(frame))
        {
          DdfDataFrame complete = frame.copy();
          frame.reset();
          begun = false;
          if (checkFrame(complete))
          {
            BDdfCommunicator comm = getDdfCommunicator();
            if (comm != null && comm.getTransactionManager() != null) comm.getTransactionManager().frameReceived(complete);
          }
        }
        else if (frame.getFrameSize() > MAX_FRAME)
        {
          frame.reset();
          begun = false;
        }
      }
      catch (InterruptedException e)
      {
        if (!alive) break;
      }
      catch (Exception e)
      {
        BDdfCommunicator comm = getDdfCommunicator();
        if (comm != null) comm.getLog().error("receiver", e);
      }
    }
  }

  private static final int MAX_FRAME = 1 << 20;
  private volatile boolean alive;
  private volatile Thread thread;
}
