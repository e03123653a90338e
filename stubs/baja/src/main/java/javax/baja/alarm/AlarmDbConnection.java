// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import java.io.IOException;

import javax.baja.naming.BOrdList;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/** A session with the alarm database; close it when done (try-with-resources). */
public interface AlarmDbConnection
  extends AutoCloseable
{
  /** The record of the uuid, or null. */
  BAlarmRecord getRecord(BUuid uuid);

  /** All records, oldest first. */
  Cursor<BAlarmRecord> scan();

  /** Records whose source is the ord list. */
  Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source);

  /** Stores a copy of the record, replacing the one with its uuid. */
  void update(BAlarmRecord record);

  /** Removes the record of the uuid. */
  void clearRecord(BUuid uuid, Context cx);

  int getRecordCount();

  void close() throws IOException;
}
