// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A class of alarms, a child of the alarm service named by the alarm records' alarmClass.
 * Routing an alarm fires the alarm topic (linked to recipients' routeAlarm); an unacknowledged
 * alarm is escalated after each enabled level's delay (escalatedAlarm1..3 topics). The counts are
 * kept up to date by the alarm service.
 */
public class BAlarmClass
  extends BComponent
{
  public static final Property escalationLevel1Enabled = newProperty(0, false, null);
  public boolean getEscalationLevel1Enabled() { return getBoolean(escalationLevel1Enabled); }
  public void setEscalationLevel1Enabled(boolean v) { setBoolean(escalationLevel1Enabled, v, null); }
  public static final Property escalationLevel1Delay = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getEscalationLevel1Delay() { return (BRelTime)get(escalationLevel1Delay); }
  public void setEscalationLevel1Delay(BRelTime v) { set(escalationLevel1Delay, v, null); }

  public static final Property escalationLevel2Enabled = newProperty(0, false, null);
  public boolean getEscalationLevel2Enabled() { return getBoolean(escalationLevel2Enabled); }
  public void setEscalationLevel2Enabled(boolean v) { setBoolean(escalationLevel2Enabled, v, null); }
  public static final Property escalationLevel2Delay = newProperty(0, BRelTime.makeMinutes(10), null);
  public BRelTime getEscalationLevel2Delay() { return (BRelTime)get(escalationLevel2Delay); }
  public void setEscalationLevel2Delay(BRelTime v) { set(escalationLevel2Delay, v, null); }

  public static final Property escalationLevel3Enabled = newProperty(0, false, null);
  public boolean getEscalationLevel3Enabled() { return getBoolean(escalationLevel3Enabled); }
  public void setEscalationLevel3Enabled(boolean v) { setBoolean(escalationLevel3Enabled, v, null); }
  public static final Property escalationLevel3Delay = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getEscalationLevel3Delay() { return (BRelTime)get(escalationLevel3Delay); }
  public void setEscalationLevel3Delay(BRelTime v) { set(escalationLevel3Delay, v, null); }

  public static final Property totalAlarmCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }
  public static final Property openAlarmCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }
  public static final Property inAlarmCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getInAlarmCount() { return getInt(inAlarmCount); }
  public static final Property unackedAlarmCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }
  public static final Property timeOfLastAlarm = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }

  public static final Topic alarm = newTopic(0, null);
  public static final Topic escalatedAlarm1 = newTopic(0, null);
  public static final Topic escalatedAlarm2 = newTopic(0, null);
  public static final Topic escalatedAlarm3 = newTopic(0, null);

  /** Routes a record to the recipients linked to the alarm topic. */
  public static final Action routeAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  public void routeAlarm(BAlarmRecord r) { invoke(routeAlarm, r, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);

  public BAlarmClass() {}

  public void doRouteAlarm(BAlarmRecord r)
  {
    if (!r.isAcknowledged() && !r.isNormal()) set(timeOfLastAlarm, r.getTimestamp(), null);
    fire(alarm, r, null);
    if (!r.isAcknowledged() && r.getAckRequired() && !r.isNormal()) scheduleEscalation(r);
  }

  private void scheduleEscalation(BAlarmRecord r)
  {
    Topic[] topics = { escalatedAlarm1, escalatedAlarm2, escalatedAlarm3 };
    boolean[] on = { getEscalationLevel1Enabled(), getEscalationLevel2Enabled(), getEscalationLevel3Enabled() };
    BRelTime[] delays = { getEscalationLevel1Delay(), getEscalationLevel2Delay(), getEscalationLevel3Delay() };
    for (int i = 0; i < 3; i++)
    {
      if (!on[i]) continue;
      Topic t = topics[i];
      Clock.schedule(this, delays[i], escalate, r.getUuid());
      escalations.put(r.getUuid().encodeToString() + "#" + t.getName(), t);
    }
  }

  /** Fires the next escalation topic for a still unacknowledged alarm. */
  public static final Action escalate = newAction(Flags.HIDDEN, javax.baja.util.BUuid.DEFAULT, null);

  public void doEscalate(javax.baja.util.BUuid uuid)
  {
    BAlarmService svc = getParent() instanceof BAlarmService ? (BAlarmService)getParent() : null;
    BAlarmRecord r = svc == null ? null : svc.getRecord(uuid);
    String key = null;
    Topic topic = null;
    for (Topic t : new Topic[] { escalatedAlarm1, escalatedAlarm2, escalatedAlarm3 })
    {
      key = uuid.encodeToString() + "#" + t.getName();
      if (escalations.containsKey(key)) { topic = t; break; }
    }
    if (topic == null) return;
    escalations.remove(key);
    if (r == null || r.isAcknowledged()) return;
    fire(topic, r, null);
  }

  /** Sets the counts (called by the alarm service). */
  void setCounts(int total, int open, int inAlarm, int unacked)
  {
    setInt(totalAlarmCount, total, null);
    setInt(openAlarmCount, open, null);
    setInt(inAlarmCount, inAlarm, null);
    setInt(unackedAlarmCount, unacked, null);
  }

  private final java.util.Map<String, Topic> escalations = new java.util.concurrent.ConcurrentHashMap<>();
}
