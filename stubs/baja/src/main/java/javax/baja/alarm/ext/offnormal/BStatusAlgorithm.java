// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Offnormal when the value's status has any of the alarm status bits. */
public class BStatusAlgorithm
  extends BOffnormalAlgorithm
{
  public static final Property alarmValues = newProperty(0, BStatus.make(BStatus.DOWN), null);
  public BStatus getAlarmValues() { return (BStatus)get(alarmValues); }
  public void setAlarmValues(BStatus v) { set(alarmValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusAlgorithm.class);

  public BStatusAlgorithm() {}

  public boolean isOffnormal(BStatusValue value, BSourceState current)
  {
    return (value.getStatus().getBits() & getAlarmValues().getBits()) != 0;
  }
}
