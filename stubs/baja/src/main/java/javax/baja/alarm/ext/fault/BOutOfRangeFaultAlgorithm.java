// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.fault;

import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Fault when a numeric value is outside the fault limits (no limits by default: the high limit is
 * +infinity, the low limit -infinity) or its status is fault.
 */
public class BOutOfRangeFaultAlgorithm
  extends BFaultAlgorithm
{
  public static final Property highLimit = newProperty(0, Double.POSITIVE_INFINITY, null);
  public double getHighLimit() { return getDouble(highLimit); }
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }

  public static final Property lowLimit = newProperty(0, Double.NEGATIVE_INFINITY, null);
  public double getLowLimit() { return getDouble(lowLimit); }
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutOfRangeFaultAlgorithm.class);

  public BOutOfRangeFaultAlgorithm() {}

  public boolean isFault(BStatusValue value)
  {
    if ((value.getStatus().getBits() & BStatus.FAULT) != 0) return true;
    if (!(value instanceof BStatusNumeric)) return false;
    double v = ((BStatusNumeric)value).getValue();
    return v > getHighLimit() || v < getLowLimit();
  }
}
