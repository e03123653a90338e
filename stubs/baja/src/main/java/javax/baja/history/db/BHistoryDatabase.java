// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.BTable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.history.db.BLocalDbHistory;

/** The station's histories, kept in memory. */
public class BHistoryDatabase
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  /** A connection to this database (closing it releases nothing in memory). */
  public HistorySpaceConnection getConnection(Context cx) { return new Connection(); }

  public BIHistory[] getHistories()
  {
    synchronized (histories) { return histories.values().toArray(new BIHistory[0]); }
  }

  /** The history of the id, or null. */
  public BIHistory getHistory(BHistoryId id)
  {
    synchronized (histories) { return histories.get(id.encodeToString()); }
  }

  private BLocalDbHistory local(BIHistory h)
  {
    BLocalDbHistory l = h instanceof BLocalDbHistory ? (BLocalDbHistory)h : (BLocalDbHistory)getHistory(h.getId());
    if (l == null) throw new IllegalArgumentException("no history " + h.getId());
    return l;
  }

  private BLocalDbHistory local(BHistoryId id)
  {
    BLocalDbHistory l = (BLocalDbHistory)getHistory(id);
    if (l == null) throw new IllegalArgumentException("no history " + id);
    return l;
  }

  private class Connection
    implements HistorySpaceConnection
  {
    public BIHistory getHistory(BHistoryId id) { return BHistoryDatabase.this.getHistory(id); }

    public BIHistory createHistory(BHistoryConfig config)
    {
      String key = config.getId().encodeToString();
      synchronized (histories)
      {
        BLocalDbHistory h = histories.get(key);
        if (h == null)
        {
          h = new BLocalDbHistory((BHistoryConfig)config.newCopy());
          histories.put(key, h);
        }
        return h;
      }
    }

    public void deleteHistory(BHistoryId id)
    {
      synchronized (histories) { histories.remove(id.encodeToString()); }
    }

    public void append(BIHistory history, BHistoryRecord record) { local(history).append(record); }

    public void update(BIHistory history, BHistoryRecord record) { local(history).update(record); }

    public void clearAllRecords(BHistoryId id) { local(id).clear(null); }

    public void clearOldRecords(BHistoryId id, BAbsTime before) { local(id).clear(before); }

    public int getRecordCount(BIHistory history) { return local(history).size(); }

    public BAbsTime getFirstTimestamp(BIHistory history) { return local(history).firstTimestamp(); }

    public BAbsTime getLastTimestamp(BIHistory history) { return local(history).lastTimestamp(); }

    public Cursor<BHistoryRecord> scan(BIHistory history)
    {
      return timeQuery(history, null, null).cursor();
    }

    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end)
    {
      return timeQuery(history, start, end, false);
    }

    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end, boolean descending)
    {
      List<BHistoryRecord> recs = local(history).query(start, end);
      List<Row<BHistoryRecord>> rows = new ArrayList<>();
      for (int i = 0; i < recs.size(); i++)
      {
        BHistoryRecord r = recs.get(descending ? recs.size() - 1 - i : i);
        rows.add(new RecordRow(r));
      }
      // The table built here has an empty column list in this stub, unlike the framework's history
      // tables, whose columns follow the record type's properties; callers here can only reach
      // each record through rowObject().
      return new BTable<>(new ColumnList(new ArrayList<>()), rows);
    }

    public void close() {}
  }

  private static final class RecordRow
    implements Row<BHistoryRecord>
  {
    RecordRow(BHistoryRecord r) { this.r = r; }
    public BHistoryRecord rowObject() { return r; }
    public javax.baja.sys.BObject cell(javax.baja.collection.Column column) { return r.get(column.getName()); }
    private final BHistoryRecord r;
  }

  private final Map<String, BLocalDbHistory> histories = new LinkedHashMap<>();
}
