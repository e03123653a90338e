// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.agent;

import javax.baja.sys.Context;

/** A view or manager that can be shown on an object. */
public interface AgentInfo
{
  String getAgentId();

  String getDisplayName(Context cx);
}
