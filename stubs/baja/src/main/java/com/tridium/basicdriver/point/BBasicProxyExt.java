// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.basicdriver.point;

import com.tridium.basicdriver.util.BBasicPollGroup;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A proxy extension of a basic driver: while running and enabled it is in the poll group of its
 * device and poll frequency, which the network's poll scheduler polls. A poll calls read().
 */
public abstract class BBasicProxyExt
  extends BProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicProxyExt.class);

  public BPollFrequency getPollFrequency() { return BPollFrequency.normal; }

  /** Reads the value from the device and reports it with readOk/readFail; the base has no link. */
  public void read() throws Exception {}

  public void proxyExtStarted()
  {
    if (getEnabled()) BBasicPollGroup.register(this);
  }

  public void proxyExtStopped()
  {
    BBasicPollGroup.unregister(this);
  }
}
