// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.offnormal.BStatusAlgorithm;
import javax.baja.alarm.ext.fault.BStatusFaultAlgorithm;
import javax.baja.control.BPointExtension;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Point extension that raises alarms: on each execution of the point it asks the fault and
 * offnormal algorithms for the state of the value; a change of state whose transition is enabled
 * is routed as an alarm record to the alarm service (to normal: the open alarms are marked normal).
 * While alarmInhibit is true no state change is made.
 */
public class BAlarmSourceExt
  extends BPointExtension
  implements BIAlarmSource
{
  public static final Property alarmInhibit = newProperty(0, new BStatusBoolean(false), null);
  public BStatusBoolean getAlarmInhibit() { return (BStatusBoolean)get(alarmInhibit); }
  public void setAlarmInhibit(BStatusBoolean v) { set(alarmInhibit, v, null); }

  public static final Property alarmState = newProperty(Flags.READONLY, BSourceState.normal, null);
  public BSourceState getAlarmState() { return (BSourceState)get(alarmState); }

  /**
   * The time delay is never read in this stub, so a change of state is taken on the first
   * execution that shows it. The framework instead waits until the condition has lasted for the
   * delay before raising or clearing the alarm.
   */
  public static final Property timeDelay = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getTimeDelay() { return (BRelTime)get(timeDelay); }
  public void setTimeDelay(BRelTime v) { set(timeDelay, v, null); }

  public static final Property alarmEnable = newProperty(0, BAlarmTransitionBits.DEFAULT, null);
  public BAlarmTransitionBits getAlarmEnable() { return (BAlarmTransitionBits)get(alarmEnable); }
  public void setAlarmEnable(BAlarmTransitionBits v) { set(alarmEnable, v, null); }

  public static final Property toFaultText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public static final Property toOffnormalText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  public static final Property toNormalText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getHyperlinkOrd() { return (BOrd)get(hyperlinkOrd); }
  public void setHyperlinkOrd(BOrd v) { set(hyperlinkOrd, v, null); }

  public static final Property sourceName = newProperty(0, BFormat.make("%parent.name%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.NULL, null);
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions, v, null); }

  public static final Property faultAlgorithm = newProperty(0, new BStatusFaultAlgorithm(), null);
  public BFaultAlgorithm getFaultAlgorithm() { return (BFaultAlgorithm)get(faultAlgorithm); }
  public void setFaultAlgorithm(BFaultAlgorithm v) { set(faultAlgorithm, v, null); }

  public static final Property offnormalAlgorithm = newProperty(0, new BStatusAlgorithm(), null);
  public BOffnormalAlgorithm getOffnormalAlgorithm() { return (BOffnormalAlgorithm)get(offnormalAlgorithm); }
  public void setOffnormalAlgorithm(BOffnormalAlgorithm v) { set(offnormalAlgorithm, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);

  public BAlarmSourceExt() {}

  public void onExecute(BStatusValue out, Context cx)
  {
    super.onExecute(out, cx);
    if (out == null || !isRunning()) return;
    if (!getAlarmInhibit().getValue())
    {
      BSourceState current = getAlarmState();
      BSourceState next = getFaultAlgorithm().isFault(out) ? BSourceState.fault
        : getOffnormalAlgorithm().isOffnormal(out, current) ? BSourceState.offnormal
        : BSourceState.normal;
      if (next != current) transition(next, out);
    }
    applyStatus(out);
  }

  private void transition(BSourceState next, BStatusValue out)
  {
    set(alarmState, next, null);
    boolean enabled = getAlarmEnable().includes(next);
    if (!enabled && next != BSourceState.normal) return;
    try
    {
      AlarmSupport support = new AlarmSupport(this, makeInfo());
      if (next == BSourceState.normal) support.toNormal(enabled);
      else
      {
        BFormat text = next == BSourceState.fault ? getToFaultText() : getToOffnormalText();
        BAlarmRecord r = support.newAlarm(next, text, BFacets.make("alarmValue", BString.make(out.valueToString(null))));
        if (r.getAckRequired()) unacked = true;
      }
    }
    catch (RuntimeException e)
    {
      LOG.error(toString() + ": cannot route alarm: " + e, e);
    }
  }

  /**
   * Shows the alarm state in the point's status: the alarm bit while offnormal (or in alert), the
   * unacked-alarm bit while an alarm of this source waits for acknowledgement.
   */
  private void applyStatus(BStatusValue out)
  {
    BSourceState st = getAlarmState();
    boolean inAlarm = st == BSourceState.offnormal || st == BSourceState.alert;
    BStatus s = out.getStatus();
    BStatus n = BStatus.make(BStatus.make(s, BStatus.ALARM, inAlarm), BStatus.UNACKED_ALARM, unacked);
    if (n.getBits() != s.getBits()) out.setStatus(n);
  }

  /** Re-reads whether an alarm of this source waits for acknowledgement and updates the point's status. */
  public void refreshAckState()
  {
    boolean u = false;
    try
    {
      BAlarmService svc = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      javax.baja.naming.BOrd ord = getNavOrd();
      if (ord != null)
      {
        try (javax.baja.alarm.AlarmDbConnection c = svc.getAlarmDb().getDbConnection(null))
        {
          javax.baja.sys.Cursor<BAlarmRecord> cur = c.getAlarmsForSource(javax.baja.naming.BOrdList.make(new javax.baja.naming.BOrd[] { ord }));
          while (cur.next()) if (cur.get().getAckRequired() && !cur.get().isAcknowledged()) { u = true; break; }
        }
      }
    }
    catch (Exception e) { return; }
    unacked = u;
    if (getParentPoint() != null) applyStatus(getParentPoint().getStatusValue());
  }

  /** Acknowledges one of this source's alarms through the alarm service. */
  public BBoolean ackAlarm(BAlarmRecord record)
  {
    if (!record.isAcknowledged()) record.ackAlarm(record.getUser());
    ((BAlarmService)Sys.getService(BAlarmService.TYPE)).ackAlarm(record);
    refreshAckState();
    return BBoolean.TRUE;
  }

  private BAlarmSourceInfo makeInfo()
  {
    BAlarmSourceInfo info = new BAlarmSourceInfo();
    info.setAlarmClass(getAlarmClass());
    info.setSourceName(BFormat.make(getSourceName().format(this, null)));
    info.setToFaultText(getToFaultText());
    info.setToOffnormalText(getToOffnormalText());
    info.setToNormalText(getToNormalText());
    info.setAlarmInstructions(getAlarmInstructions());
    if (!getHyperlinkOrd().isNull()) info.setMetaData(BFacets.make("hyperlinkOrd", BString.make(getHyperlinkOrd().encodeToString())));
    return info;
  }

  private volatile boolean unacked;

  private static final Log LOG = Log.getLog("alarm");
}
