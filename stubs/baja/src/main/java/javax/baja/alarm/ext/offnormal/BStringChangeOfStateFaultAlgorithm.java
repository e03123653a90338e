// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Fault when a string value matches the fault expression (none by default) or its status is fault. */
public class BStringChangeOfStateFaultAlgorithm
  extends BFaultAlgorithm
{
  public static final Property expression = newProperty(0, "", null);
  public String getExpression() { return getString(expression); }
  public void setExpression(String v) { setString(expression, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringChangeOfStateFaultAlgorithm.class);

  public BStringChangeOfStateFaultAlgorithm() {}

  public boolean isFault(BStatusValue value)
  {
    if ((value.getStatus().getBits() & BStatus.FAULT) != 0) return true;
    if (getExpression().isEmpty() || !(value instanceof BStatusString)) return false;
    return BStringChangeOfStateAlgorithm.matches(getExpression(), ((BStatusString)value).getValue());
  }
}
