// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Offnormal when a numeric value is above the high limit or below the low limit (each if
 * enabled); an offnormal source returns to normal only once the value is back inside the limits by
 * the deadband.
 */
public class BOutOfRangeAlgorithm
  extends BOffnormalAlgorithm
{
  public static final Property highLimit = newProperty(0, 100d, null);
  public double getHighLimit() { return getDouble(highLimit); }
  public void setHighLimit(double v) { setDouble(highLimit, v, null); }

  public static final Property lowLimit = newProperty(0, 0d, null);
  public double getLowLimit() { return getDouble(lowLimit); }
  public void setLowLimit(double v) { setDouble(lowLimit, v, null); }

  public static final Property deadband = newProperty(0, 0d, null);
  public double getDeadband() { return getDouble(deadband); }
  public void setDeadband(double v) { setDouble(deadband, v, null); }

  public static final Property limitEnable = newProperty(0, new BLimitEnable(), null);
  public BLimitEnable getLimitEnable() { return (BLimitEnable)get(limitEnable); }
  public void setLimitEnable(BLimitEnable v) { set(limitEnable, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutOfRangeAlgorithm.class);

  public BOutOfRangeAlgorithm() {}

  public boolean isOffnormal(BStatusValue value, BSourceState current)
  {
    if (!(value instanceof BStatusNumeric) || value.getStatus().isNull()) return false;
    double v = ((BStatusNumeric)value).getValue();
    if (Double.isNaN(v)) return false;
    double band = current == BSourceState.offnormal ? getDeadband() : 0d;
    BLimitEnable en = getLimitEnable();
    if (en.getHighLimitEnable() && v > getHighLimit() - band) return true;
    if (en.getLowLimitEnable() && v < getLowLimit() + band) return true;
    return false;
  }
}
