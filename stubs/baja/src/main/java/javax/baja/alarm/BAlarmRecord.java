// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * One alarm: its source, alarm class, source state, times, acknowledgement and data (facets such
 * as sourceName, msgText, instructions, notes).
 */
public class BAlarmRecord
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }

  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }

  public static final Property ackRequired = newProperty(0, true, null);
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }

  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  public static final Property alarmTransition = newProperty(0, BSourceState.offnormal, null);
  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }

  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public static final Property user = newProperty(0, "", null);
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }

  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

  public BAlarmRecord() {}

  /** Acknowledged once an ack time is set. */
  public boolean isAcknowledged() { return !getAckTime().isNull(); }

  /** Marks the alarm acknowledged by the user now; no ack is required any more. */
  public void ackAlarm(String user)
  {
    // This stub keeps no separate ack state on the record. Acknowledgement exists only as a
    // non-null ack time, while the framework's alarm record carries its own ack state property.
    BAbsTime now = BAbsTime.make();
    setUser(user == null ? "" : user);
    setAckTime(now);
    setAckRequired(false);
    setLastUpdate(now);
  }

  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /** A value of the alarm data, or null. */
  public BObject getAlarmFacet(String name) { return getAlarmData().get(name); }

  /** The source value that raised the alarm (alarm data "alarmValue"), or null. */
  public BObject getAlarmValue() { return getAlarmFacet("alarmValue"); }

  public String toSummaryString()
  {
    BObject name = getAlarmFacet("sourceName");
    BObject msg = getAlarmFacet("msgText");
    return getTimestamp() + " " + (name == null ? getSource().encodeToString() : name.toString())
      + " " + getSourceState() + (msg == null ? "" : " " + msg) + " [" + getAlarmClass() + "]";
  }

  public String toString(Context cx)
  {
    return "uuid=" + getUuid() + " " + toSummaryString() + " ack=" + isAcknowledged() + " data=" + getAlarmData();
  }
}
