// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Recipient that writes each routed alarm to the log. */
public class BConsoleRecipient
  extends BAlarmRecipient
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleRecipient.class);

  public void handleAlarm(BAlarmRecord alarmRecord)
  {
    LOG.message(alarmRecord.toString(null));
  }

  private static final Log LOG = Log.getLog("alarm.console");
}
