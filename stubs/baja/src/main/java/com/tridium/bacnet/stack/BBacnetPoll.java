// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack;

import javax.baja.bacnet.util.PollList;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The poll service of a network port: polls the subscribed poll lists (each a device's points)
 * from pollStart() (when started) to pollStop(). A poll is the device's poll(pollList).
 */
public abstract class BBacnetPoll
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPoll.class);

  public abstract void subscribe(PollList list);

  public abstract void unsubscribe(PollList list);

  public abstract void pollStart();

  public abstract void pollStop();

  public boolean poll(PollList list) { return list.getDevice().poll(list); }

  public void doPoll(BIPollable pollable) throws Exception {}

  public void startThread() { pollStart(); }

  public void stopThread() { pollStop(); }

  /** True while polling runs (set by pollStart, cleared by pollStop). */
  private boolean isAlive;

  protected boolean isAlive() { return isAlive; }

  protected void setAlive(boolean b) { isAlive = b; }
}
