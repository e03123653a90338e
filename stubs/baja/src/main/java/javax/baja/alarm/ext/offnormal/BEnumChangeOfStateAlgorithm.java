// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Offnormal when an enum value's ordinal is one of the alarm values. */
public class BEnumChangeOfStateAlgorithm
  extends BOffnormalAlgorithm
{
  public static final Property alarmValues = newProperty(0, BEnumRange.DEFAULT, null);
  public BEnumRange getAlarmValues() { return (BEnumRange)get(alarmValues); }
  public void setAlarmValues(BEnumRange v) { set(alarmValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumChangeOfStateAlgorithm.class);

  public BEnumChangeOfStateAlgorithm() {}

  public boolean isOffnormal(BStatusValue value, BSourceState current)
  {
    if (!(value instanceof BStatusEnum) || value.getStatus().isNull()) return false;
    return getAlarmValues().isOrdinal(((BStatusEnum)value).getValue().getOrdinal());
  }
}
