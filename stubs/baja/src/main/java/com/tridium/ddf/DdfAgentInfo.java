// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.Context;

/** A view of the driver framework (its device or point manager). */
public class DdfAgentInfo
  implements AgentInfo
{
  public DdfAgentInfo(String id, String displayName) { this.id = id; this.displayName = displayName; }

  public String getAgentId() { return id; }

  public String getDisplayName(Context cx) { return displayName; }

  public String toString() { return id; }

  private final String id;
  private final String displayName;
}
