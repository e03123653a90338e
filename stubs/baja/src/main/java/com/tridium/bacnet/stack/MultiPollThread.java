// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack;

/** One of the threads running a multi poll's loop (its run()). */
public class MultiPollThread
{
  public MultiPollThread(BBacnetMultiPoll poll, String name, int index)
  {
    thread = new Thread(poll::run, name + index);
    thread.setDaemon(true);
  }

  public void start() { thread.start(); }

  public void stop() { thread.interrupt(); }

  private final Thread thread;
}
