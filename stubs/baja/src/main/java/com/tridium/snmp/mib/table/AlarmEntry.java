// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.snmp.mib.table;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;

/**
 * An alarm record as a row of the alarm table: its fields as the strings and ints an SNMP table
 * carries (times as text, states as ordinals, booleans as 1/0).
 */
public class AlarmEntry
{
  public AlarmEntry(BAlarmRecord record, int index)
  {
    this.record = record;
    this.index = index;
  }

  public int getIndex() { return index; }

  public String getUuid() { return record.getUuid().encodeToString(); }

  public String getTimestampString() { return time(record.getTimestamp()); }

  public int getSourceState() { return record.getSourceState().getOrdinal(); }

  /** 1 when acknowledged, else 0. */
  public int getAckState() { return record.isAcknowledged() ? 1 : 0; }

  /** 1 when an acknowledgement is required, else 0. */
  public int getAckRequired() { return record.getAckRequired() ? 1 : 0; }

  public String getSource() { return record.getSource().toString(); }

  public String getAlarmClass() { return record.getAlarmClass(); }

  /** The "priority" alarm data value, else 0. */
  public int getPriority()
  {
    BObject p = record.getAlarmData().get("priority");
    if (p == null) return 0;
    try { return Integer.parseInt(p.toString().trim()); }
    catch (NumberFormatException e) { return 0; }
  }

  public String getNormalTime() { return time(record.getNormalTime()); }

  public String getAckTime() { return time(record.getAckTime()); }

  public String getUser() { return record.getUser(); }

  public String getAlarmData() { return record.getAlarmData().toString(); }

  public int getAlarmTransition() { return record.getAlarmTransition().getOrdinal(); }

  public String getLastUpdate() { return time(record.getLastUpdate()); }

  private static String time(BAbsTime t) { return t == null || t.isNull() ? "" : t.toString(); }

  private final BAlarmRecord record;
  private final int index;
}
