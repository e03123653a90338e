// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.fault;

import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Fault when an enum value's ordinal is one of the fault values, or its status is fault. */
public class BEnumFaultAlgorithm
  extends BFaultAlgorithm
{
  public static final Property faultValues = newProperty(0, BEnumRange.DEFAULT, null);
  public BEnumRange getFaultValues() { return (BEnumRange)get(faultValues); }
  public void setFaultValues(BEnumRange v) { set(faultValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumFaultAlgorithm.class);

  public BEnumFaultAlgorithm() {}

  public boolean isFault(BStatusValue value)
  {
    if ((value.getStatus().getBits() & BStatus.FAULT) != 0) return true;
    return value instanceof BStatusEnum && getFaultValues().isOrdinal(((BStatusEnum)value).getValue().getOrdinal());
  }
}
