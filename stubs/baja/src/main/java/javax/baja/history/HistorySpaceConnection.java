// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.collection.BITable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;

/** A session with the history database; close it when done (try-with-resources). */
public interface HistorySpaceConnection
  extends AutoCloseable
{
  BIHistory getHistory(BHistoryId id);

  /** Creates the history of the configuration (the existing one if its id is in use). */
  BIHistory createHistory(BHistoryConfig config);

  void deleteHistory(BHistoryId id);

  /** Appends a copy of the record. */
  void append(BIHistory history, BHistoryRecord record);

  /** Replaces the stored record with the same timestamp by a copy of this one. */
  void update(BIHistory history, BHistoryRecord record);

  void clearAllRecords(BHistoryId id);

  /** Removes the records older than the time. */
  void clearOldRecords(BHistoryId id, BAbsTime before);

  int getRecordCount(BIHistory history);

  BAbsTime getFirstTimestamp(BIHistory history);

  BAbsTime getLastTimestamp(BIHistory history);

  /** All records, oldest first. */
  Cursor<BHistoryRecord> scan(BIHistory history);

  /** Records with start &lt;= timestamp &lt;= end, oldest first; a null or null-time bound is open. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);

  /** As timeQuery, newest first when descending. */
  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end, boolean descending);

  void close();
}
