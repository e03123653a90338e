// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import javax.baja.agent.AgentList;
import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A folder of ddf devices. */
public class BDdfDeviceFolder
  extends BDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDeviceFolder.class);

  /** The views of the folder: the ddf device manager (default). */
  public AgentList getAgents(Context cx)
  {
    AgentList list = new AgentList();
    DdfAgentInfo mgr = new DdfAgentInfo("ddf:DdfDeviceManager", "Device Manager");
    list.add(mgr);
    list.setDefault(mgr);
    return list;
  }
}
