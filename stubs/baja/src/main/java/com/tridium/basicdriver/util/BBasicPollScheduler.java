// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.point.BBasicProxyExt;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Polls the poll groups (and single proxy extensions) of a basic driver's network. */
public class BBasicPollScheduler
  extends BPollScheduler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollScheduler.class);

  public void doPoll(BIPollable pollable) throws Exception
  {
    if (pollable instanceof BBasicPollGroup) ((BBasicPollGroup)pollable).poll();
    else if (pollable instanceof BBasicProxyExt) ((BBasicProxyExt)pollable).read();
  }
}
