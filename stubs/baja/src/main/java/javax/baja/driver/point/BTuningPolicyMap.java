// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The tuning policies of a network, by name; "defaultPolicy" always exists. */
public class BTuningPolicyMap
  extends BComponent
{
  public static final Property defaultPolicy = newProperty(0, new BTuningPolicy(), null);
  public BTuningPolicy getDefaultPolicy() { return (BTuningPolicy)get(getProperty("defaultPolicy")); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicyMap.class);

  public BTuningPolicy[] getPolicies() { return getChildren(BTuningPolicy.class); }

  /** The policy of that name, or the default policy. */
  public BTuningPolicy getPolicy(String name)
  {
    if (name != null && get(name) instanceof BTuningPolicy) return (BTuningPolicy)get(name);
    return getDefaultPolicy();
  }
}
