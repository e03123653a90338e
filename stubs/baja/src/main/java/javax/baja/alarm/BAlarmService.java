// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

import com.tridium.alarm.db.file.BFileAlarmDbConfig;

/**
 * The station's alarm service: alarm classes and recipients are its children; routed alarms are
 * stored in its alarm database and passed to the alarm class named by the record (the default
 * class when there is none of that name), which passes them on to its linked recipients.
 */
public class BAlarmService
  extends BAbstractService
{
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);
  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }

  public static final Property alarmDbConfig = newProperty(0, new BFileAlarmDbConfig(), null);
  public BFileAlarmDbConfig getAlarmDbConfig() { return (BFileAlarmDbConfig)get(alarmDbConfig); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public BAlarmDatabase getAlarmDb() { return db; }

  public BAlarmClass[] getAlarmClasses() { return getChildren(BAlarmClass.class); }

  /** The alarm class of the name (slot name, escaped or not), else the default class. */
  public BAlarmClass lookupAlarmClass(String name)
  {
    if (name != null && !name.isEmpty())
    {
      BValue v = get(name);
      if (!(v instanceof BAlarmClass)) v = get(SlotPath.escape(name));
      if (v instanceof BAlarmClass) return (BAlarmClass)v;
    }
    return getDefaultAlarmClass();
  }

  /** Stores the record and routes it to its alarm class. */
  public void routeAlarm(BAlarmRecord r)
  {
    try (AlarmDbConnection c = db.getDbConnection(null)) { c.update(r); }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e); }
    BAlarmClass cls = lookupAlarmClass(r.getAlarmClass());
    updateCounts(cls);
    cls.routeAlarm((BAlarmRecord)r.newCopy());
  }

  /** Stores the changed record without routing it. */
  public void updateAlarm(BAlarmRecord r)
  {
    try (AlarmDbConnection c = db.getDbConnection(null)) { c.update(r); }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e); }
    updateCounts(lookupAlarmClass(r.getAlarmClass()));
  }

  /** Stores the acknowledged record and routes the acknowledgement to its class. */
  public void ackAlarm(BAlarmRecord r)
  {
    BAlarmRecord stored = getRecord(r.getUuid());
    if (stored == null) return;
    try (AlarmDbConnection c = db.getDbConnection(null)) { c.update(r); }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e); }
    BAlarmClass cls = lookupAlarmClass(r.getAlarmClass());
    updateCounts(cls);
    cls.routeAlarm((BAlarmRecord)r.newCopy());
    for (int i = 0; i < r.getSource().size(); i++)
    {
      try
      {
        javax.baja.sys.BObject src = r.getSource().get(i).get();
        if (src instanceof javax.baja.alarm.ext.BAlarmSourceExt) ((javax.baja.alarm.ext.BAlarmSourceExt)src).refreshAckState();
      }
      catch (RuntimeException e) { /* source gone */ }
    }
  }

  /** Stored record of the uuid, or null. */
  public BAlarmRecord getRecord(BUuid uuid)
  {
    try (AlarmDbConnection c = db.getDbConnection(null)) { return c.getRecord(uuid); }
    catch (java.io.IOException e) { return null; }
  }

  /** Copies of the records of the source that are not normal or not yet acknowledged. */
  List<BAlarmRecord> getOpenAlarms(BOrdList source)
  {
    List<BAlarmRecord> list = new ArrayList<>();
    try (AlarmDbConnection c = db.getDbConnection(null))
    {
      Cursor<BAlarmRecord> cur = c.getAlarmsForSource(source);
      while (cur.next())
      {
        BAlarmRecord r = cur.get();
        if (!r.isNormal() || !r.isAcknowledged()) list.add((BAlarmRecord)r.newCopy());
      }
    }
    catch (java.io.IOException e) { /* in memory: none */ }
    return list;
  }

  /** Recomputes the counts of the class from the database. */
  void updateCounts(BAlarmClass cls)
  {
    int total = 0, open = 0, in = 0, unacked = 0;
    try (AlarmDbConnection c = db.getDbConnection(null))
    {
      Cursor<BAlarmRecord> cur = c.scan();
      while (cur.next())
      {
        BAlarmRecord r = cur.get();
        if (lookupAlarmClass(r.getAlarmClass()) != cls) continue;
        total++;
        if (!r.isNormal()) in++;
        boolean un = r.getAckRequired() && !r.isAcknowledged();
        if (un) unacked++;
        if (!r.isNormal() || un) open++;
      }
    }
    catch (java.io.IOException e) { return; }
    cls.setCounts(total, open, in, unacked);
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == alarmDbConfig) db.setCapacity(getAlarmDbConfig().getCapacity());
  }

  public void started() throws Exception
  {
    super.started();
    db.setCapacity(getAlarmDbConfig().getCapacity());
  }

  /** Categories of this service (for permissions). */
  public BCategoryMask getCategoryMask() { return categoryMask; }
  public void setCategoryMask(BCategoryMask mask, Context cx) { categoryMask = mask == null ? BCategoryMask.NULL : mask; }

  private final BAlarmDatabase db = new BAlarmDatabase();
  private volatile BCategoryMask categoryMask = BCategoryMask.NULL;
}
