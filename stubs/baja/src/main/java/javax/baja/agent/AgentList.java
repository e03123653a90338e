// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ordered list of the agents of an object; the first is the default. */
public class AgentList
{
  public AgentList() {}

  public AgentList(List<AgentInfo> agents) { list.addAll(agents); }

  public int size() { return list.size(); }

  public AgentInfo get(int i) { return list.get(i); }

  /** The default agent (the first), or null. */
  public AgentInfo getDefault() { return list.isEmpty() ? null : list.get(0); }

  public void add(AgentInfo a) { list.add(a); }

  /** Makes the agent the default (first), adding it if missing. */
  public void setDefault(AgentInfo a) { list.remove(a); list.add(0, a); }

  /** Exchanges the agents at the two indices. */
  public void swap(int i, int j) { Collections.swap(list, i, j); }

  private final List<AgentInfo> list = new ArrayList<>();
}
