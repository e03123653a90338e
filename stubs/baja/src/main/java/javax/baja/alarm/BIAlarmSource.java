// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;

/** A component that raises alarms; it is asked to acknowledge them. */
public interface BIAlarmSource
  extends BInterface
{
  /** Acknowledges an alarm of this source; true if it was acknowledged. */
  BBoolean ackAlarm(BAlarmRecord alarmRecord);
}
