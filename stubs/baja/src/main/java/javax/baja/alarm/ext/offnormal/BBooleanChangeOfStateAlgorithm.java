// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Offnormal when a boolean value equals the alarm value. */
public class BBooleanChangeOfStateAlgorithm
  extends BOffnormalAlgorithm
{
  public static final Property alarmValue = newProperty(0, true, null);
  public boolean getAlarmValue() { return getBoolean(alarmValue); }
  public void setAlarmValue(boolean v) { setBoolean(alarmValue, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanChangeOfStateAlgorithm.class);

  public BBooleanChangeOfStateAlgorithm() {}

  public boolean isOffnormal(BStatusValue value, BSourceState current)
  {
    return value instanceof BStatusBoolean && !value.getStatus().isNull()
      && ((BStatusBoolean)value).getValue() == getAlarmValue();
  }
}
