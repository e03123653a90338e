// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Receives alarms through its routeAlarm action (linked from an alarm class's alarm or
 * escalatedAlarmN topic) and handles each in handleAlarm.
 */
public abstract class BAlarmRecipient
  extends BComponent
{
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord r) { invoke(routeAlarm, r, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);

  public void doRouteAlarm(BAlarmRecord r)
  {
    if (!accept(r)) return;
    handleAlarm(r);
  }

  /** Whether the record goes to handleAlarm (all do by default). */
  protected boolean accept(BAlarmRecord r) { return true; }

  /** Handles one routed alarm record. */
  public abstract void handleAlarm(BAlarmRecord alarmRecord);
}
