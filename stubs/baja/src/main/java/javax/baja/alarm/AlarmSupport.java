// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

/**
 * Helper for alarm sources: builds alarm records from the source's info and routes them through
 * the alarm service; acknowledges them.
 */
public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  public AlarmSupport(BIAlarmSource source, String alarmClass)
  {
    this(source, new BAlarmSourceInfo());
    info.setAlarmClass(alarmClass);
  }

  /** Raises an offnormal alarm and routes it; returns the record. */
  public BAlarmRecord newOffnormalAlarm() throws Exception { return newAlarm(BSourceState.offnormal, info.getToOffnormalText(), null); }

  /** Raises a fault alarm and routes it; returns the record. */
  public BAlarmRecord newFaultAlarm() throws Exception { return newAlarm(BSourceState.fault, info.getToFaultText(), null); }

  /** Builds and routes a record in the state, with the message and extra data. */
  public BAlarmRecord newAlarm(BSourceState state, BFormat msg, BFacets data)
  {
    BAlarmRecord r = makeRecord(source, info, state, msg, data);
    service().routeAlarm(r);
    return r;
  }

  /** Marks the source's open alarms normal (sets their normal time) and routes the change. */
  public void toNormal() { toNormal(true); }

  /**
   * Marks the source's alarms that are not yet normal as normal (normal time now) in the alarm
   * database; routes the change to the alarm class when route is true.
   */
  public void toNormal(boolean route)
  {
    BAlarmService svc = service();
    for (BAlarmRecord r : svc.getOpenAlarms(sourceOrds(source)))
    {
      if (r.isNormal()) continue;
      BAbsTime now = BAbsTime.make();
      r.setSourceState(BSourceState.normal);
      r.setNormalTime(now);
      r.setLastUpdate(now);
      if (route) svc.routeAlarm(r); else svc.updateAlarm(r);
    }
  }

  /** Acknowledges the record (in the alarm database); true if it was not yet acknowledged. */
  public boolean ackAlarm(BAlarmRecord record) throws Exception
  {
    boolean was = record.isAcknowledged();
    if (!was) record.ackAlarm(record.getUser());
    service().ackAlarm(record);
    return !was;
  }

  static BAlarmService service() { return (BAlarmService)Sys.getService(BAlarmService.TYPE); }

  static BOrdList sourceOrds(BIAlarmSource src)
  {
    if (src instanceof BComponent)
    {
      BOrd ord = ((BComponent)src).getNavOrd();
      if (ord != null) return BOrdList.make(new BOrd[] { ord });
    }
    return BOrdList.NULL;
  }

  /** A record for the source in the state (alarm data: sourceName, msgText, instructions, metaData, extra). */
  static BAlarmRecord makeRecord(BIAlarmSource src, BAlarmSourceInfo info, BSourceState state, BFormat msg, BFacets extra)
  {
    BAlarmRecord r = new BAlarmRecord();
    BAbsTime now = BAbsTime.make();
    r.setUuid(BUuid.make());
    r.setTimestamp(now);
    r.setLastUpdate(now);
    r.setSourceState(state);
    r.setAlarmTransition(state);
    r.setAlarmClass(info.getAlarmClass());
    r.setSource(sourceOrds(src));
    int bit = state == BSourceState.fault ? BAlarmTransitionBits.TO_FAULT
      : state == BSourceState.normal ? BAlarmTransitionBits.TO_NORMAL
      : state == BSourceState.alert ? BAlarmTransitionBits.TO_ALERT : BAlarmTransitionBits.TO_OFFNORMAL;
    r.setAckRequired(info.getAckRequired().includes(bit));
    BFacets data = BFacets.NULL;
    BObject ctx = src instanceof BObject ? (BObject)src : null;
    String name = info.getSourceName().format(ctx, null);
    data = BFacets.make(data, "sourceName", BString.make(name));
    if (msg != null && !msg.getFormat().isEmpty()) data = BFacets.make(data, "msgText", BString.make(msg.getFormat()));
    if (!info.getAlarmInstructions().isNull()) data = BFacets.make(data, "instructions", BString.make(info.getAlarmInstructions().encodeToString()));
    if (!info.getMetaData().isNull()) data = BFacets.make(data, info.getMetaData());
    if (extra != null && !extra.isNull()) data = BFacets.make(data, extra);
    r.setAlarmData(data);
    return r;
  }

  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
}
