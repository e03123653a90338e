// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.history.db;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A history of the local database, kept in memory: copies of the appended records in append order,
 * the oldest dropped when the capacity is reached.
 */
public class BLocalDbHistory
  extends BComponent
  implements BIHistory
{
  public static final Property config = newProperty(0, new BHistoryConfig(), null);
  public BHistoryConfig getConfig() { return (BHistoryConfig)get(config); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalDbHistory.class);

  public BLocalDbHistory() {}

  public BLocalDbHistory(BHistoryConfig cfg) { set(config, cfg, null); }

  public BHistoryId getId() { return getConfig().getId(); }

  public Type getRecordType()
  {
    try { return getConfig().getRecordType().getResolvedType(); }
    catch (RuntimeException e) { return BHistoryRecord.TYPE; }
  }

  /** A slot of this history, else of its configuration. */
  public BValue get(String name)
  {
    BValue v = super.get(name);
    return v != null ? v : getConfig().get(name);
  }

  public String getDisplayName(Context cx) { return getId().getHistoryName(); }

  public void lease() {}

  public synchronized void append(BHistoryRecord r)
  {
    records.add((BHistoryRecord)r.newCopy());
    BCapacity cap = getConfig().getCapacity();
    if (!cap.isUnlimited() && cap.getMaxRecords() > 0)
      while (records.size() > cap.getMaxRecords()) records.remove(0);
  }

  /** Replaces the record with the same timestamp. */
  public synchronized void update(BHistoryRecord r)
  {
    for (int i = 0; i < records.size(); i++)
    {
      if (records.get(i).getTimestamp().getMillis() == r.getTimestamp().getMillis())
      {
        records.set(i, (BHistoryRecord)r.newCopy());
        return;
      }
    }
  }

  /** Removes all records, or those older than the time. */
  public synchronized void clear(BAbsTime before)
  {
    if (before == null) records.clear();
    else records.removeIf(r -> r.getTimestamp().getMillis() < before.getMillis());
  }

  public synchronized int size() { return records.size(); }

  public synchronized BAbsTime firstTimestamp() { return records.isEmpty() ? BAbsTime.NULL : records.get(0).getTimestamp(); }

  public synchronized BAbsTime lastTimestamp() { return records.isEmpty() ? BAbsTime.NULL : records.get(records.size() - 1).getTimestamp(); }

  /** Records within the bounds (null or null-time bound: open), oldest first. */
  public synchronized List<BHistoryRecord> query(BAbsTime start, BAbsTime end)
  {
    List<BHistoryRecord> list = new ArrayList<>();
    for (BHistoryRecord r : records)
    {
      long t = r.getTimestamp().getMillis();
      if (start != null && !start.isNull() && t < start.getMillis()) continue;
      if (end != null && !end.isNull() && t > end.getMillis()) continue;
      list.add(r);
    }
    return list;
  }

  private final List<BHistoryRecord> records = new ArrayList<>();
}
