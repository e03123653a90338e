// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.point;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Tuning policies of the BACnet network (BBacnetTuningPolicy). */
public class BBacnetTuningPolicyMap
  extends BTuningPolicyMap
{
  public static final Property defaultPolicy = newProperty(0, new BBacnetTuningPolicy(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTuningPolicyMap.class);
}
