// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/** The station's alarm records, kept in memory by uuid (oldest dropped beyond the capacity). */
public class BAlarmDatabase
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);

  /**
   * Each call hands out a new connection onto the same in-memory map, and its close does nothing.
   * Nothing is written to storage, so records vanish when the station stops, unlike the
   * framework's file-backed alarm database.
   */
  public AlarmDbConnection getDbConnection(Context cx) { return new Connection(); }

  /** Capacity in records; 0 or less for unlimited. */
  public void setCapacity(int capacity) { this.capacity = capacity; }

  private static Cursor<BAlarmRecord> cursor(List<BAlarmRecord> list)
  {
    Iterator<BAlarmRecord> it = list.iterator();
    return new Cursor<BAlarmRecord>()
    {
      public boolean next() { if (!it.hasNext()) { cur = null; return false; } cur = it.next(); return true; }
      public BAlarmRecord get() { return cur; }
      private BAlarmRecord cur;
    };
  }

  private class Connection
    implements AlarmDbConnection
  {
    public BAlarmRecord getRecord(BUuid uuid)
    {
      synchronized (records) { return records.get(uuid.encodeToString()); }
    }

    public Cursor<BAlarmRecord> scan()
    {
      synchronized (records) { return cursor(new ArrayList<>(records.values())); }
    }

    public Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source)
    {
      List<BAlarmRecord> list = new ArrayList<>();
      String s = source.encodeToString();
      synchronized (records) { for (BAlarmRecord r : records.values()) if (r.getSource().encodeToString().equals(s)) list.add(r); }
      return cursor(list);
    }

    public void update(BAlarmRecord record)
    {
      BAlarmRecord copy = (BAlarmRecord)record.newCopy();
      synchronized (records)
      {
        records.put(copy.getUuid().encodeToString(), copy);
        if (capacity > 0)
          while (records.size() > capacity) records.remove(records.keySet().iterator().next());
      }
    }

    public void clearRecord(BUuid uuid, Context cx)
    {
      synchronized (records) { records.remove(uuid.encodeToString()); }
    }

    public int getRecordCount() { synchronized (records) { return records.size(); } }

    public void close() {}
  }

  private volatile int capacity;
  private final Map<String, BAlarmRecord> records = new LinkedHashMap<>();
}
