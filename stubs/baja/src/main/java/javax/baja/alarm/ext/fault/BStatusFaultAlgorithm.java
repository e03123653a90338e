// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.fault;

import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Fault when the value's status has any of the fault status bits. */
public class BStatusFaultAlgorithm
  extends BFaultAlgorithm
{
  public static final Property faultValues = newProperty(0, BStatus.make(BStatus.FAULT), null);
  public BStatus getFaultValues() { return (BStatus)get(faultValues); }
  public void setFaultValues(BStatus v) { set(faultValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusFaultAlgorithm.class);

  public BStatusFaultAlgorithm() {}

  public boolean isFault(BStatusValue value)
  {
    return (value.getStatus().getBits() & getFaultValues().getBits()) != 0;
  }
}
