/*
 * Records maintenance task status changes as string trend records in a platform history whose id
 * is "/<station>/tasks", storing each BTaskValue in its encoded string form. configureHistory
 * resolves that history against the component given at construction (the running station by
 * default), creates it with unlimited capacity if it is not found, and is retried lazily by
 * getHistory, write and read while the field is still null. Each database operation first looks
 * for the local BHistoryService and, if there is none, one reached through the component. read
 * returns the decoded tasks in a time range, leaving out records flagged hidden.
 */
package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BWidget;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BTypeSpec;

/*** Represents a history of maintenance schedule task status changes. ***/
public class TaskHistory {
  /**
   * Used in the history id only when no station name can be found.
   */
  private static final String DEFAULT_STATION_NAME = "Environet_v3_3_M";
  private static final String TASK_HISTORY_NAME = "tasks";

  private BIHistory history;
  private BComponent compToResolveAgainst;

  /**
   * Configures the history at once, so history may already be set when construction ends, or may
   * still be null if resolution failed.
   */
  public TaskHistory() {
    compToResolveAgainst = Sys.getStation();
    configureHistory();
  }
  /**
   *
   * @param comp component the history ord is resolved against, or null if unavailable
   */
  public TaskHistory(BComponent comp) {
    compToResolveAgainst = comp;
    configureHistory();
  }

  /**
   * Retries configuration while history is null, so this can still return null if configureHistory
   * returned early.
   */
  public BIHistory getHistory() {
    if (this.history == null) {
      configureHistory();
    }

    return this.history;
  }

  /**
   * gets the BHistoryDatabase via the BHistoryService reachable from the component to resolve against.
   *       This is different from other 'getHistoryDatabase()'
   * @return the history database, or null if it could not be obtained
   */
  private BHistoryDatabase getHistoryDatabaseViaComp() {
    BHistoryDatabase db = null;

    try {
      BHistoryService historyService;
      Object obj = null;
      // A widget goes through the remote-history helper; any other component goes through the
      // service lookup on its component space. A null component, or one with no space, leaves obj
      // null.
      if (this.compToResolveAgainst instanceof BWidget) {
        final BWidget comp = (BWidget) this.compToResolveAgainst;
        obj = Environet.getRemoteHistoryService(comp);
      } else if (this.compToResolveAgainst != null && this.compToResolveAgainst.getComponentSpace() != null) {
        final BComponentSpace space = this.compToResolveAgainst.getComponentSpace();
        obj = Environet.getRemoteService(space, "history:HistoryService");
      }

      if (obj == null) {
        EnvironetLogging.coreError(this, "TaskHistory.getHistoryDatabaseViaComp: could not get History Service");

        return null;
      } else if (obj instanceof BHistoryService) {
        historyService = (BHistoryService) obj;
        // The service is leased before its database is read.
        historyService.lease();
        EnvironetLogging.coreMessage(this, "TaskHistory.getHistoryDatabaseViaComp: got History Service" + historyService.getSlotPath());

        db = historyService.getDatabase();
        if (db == null) {
          EnvironetLogging.coreError(this, "TaskHistory.getHistoryDatabaseViaComp: history db is null");
        }
      } else {
        EnvironetLogging.coreError(this, "TaskHistory.getHistoryDatabaseViaComp: got unexpected type for BHistoryService: " + obj.getClass());
        db = null;
      }
    } catch (Exception e) {
      EnvironetLogging.coreError(this, "TaskHistory.getHistoryDatabaseViaComp: Exception getting BHistoryService: " + e.getMessage());
      e.printStackTrace(); // and keep processing
      db = null;
    }

    return db;
  }

  private BHistoryDatabase getHistoryDatabase() {
    BHistoryDatabase db;
    try {
      // Only ServiceNotFoundException is caught here; any other failure from the lookup or
      // getDatabase propagates to the caller.
      BHistoryService historyService = (BHistoryService) Sys.getService(BHistoryService.TYPE);
      db = historyService.getDatabase();
    } catch (ServiceNotFoundException serviceNotFound) {
      db = null;
    }
    if (db == null) { // fall back to resolving via comp
      db = getHistoryDatabaseViaComp();
    }
    return db;
  }

  /**
   * Removes every record stored under the current history id and keeps the history itself; it does
   * nothing when no database can be found, and history does not need to be configured first.
   */
  public void clear() {
    BHistoryDatabase historyDb = getHistoryDatabase();
    if (historyDb != null) {
      try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
        conn.clearAllRecords(getHistoryId());
      }
    }
  }

  public void write(BTaskValue task) {
    if (this.history == null) {
      configureHistory();
    }
    if (this.history != null) {
      this.history.lease();
      BStringTrendRecord rec = new BStringTrendRecord();
      // The whole task is stored as one string, and read decodes it back with
      // BTaskValue.staticDecodeFromString.
      rec.setValue(task.encodeToString());
      BAbsTime now = BAbsTime.now();
      // A timestamp without a time zone is remade in the local zone before it is stored.
      if (BTimeZone.NULL.equals(now.getTimeZone())) {
        now = BAbsTime.make(now, BTimeZone.getLocal());
      }
      rec.setTimestamp(now);
      // Like clear, this prefers the local history service and falls back through the
      // component.
      BHistoryDatabase db = getHistoryDatabase();
      // Each append opens its own connection, which try-with-resources closes afterwards.
      try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
        conn.append(this.history, rec);
      }
    } else {
      EnvironetLogging.coreWarning(this, "ERROR: history is null in write");
    }
  }

  public List<BTaskValue> read(BAbsTimeRange timeRange) {
    final List<BTaskValue> result = new ArrayList<>();
    if (this.history == null) {
      configureHistory();
    }
    if (this.history != null) {
      this.history.lease();
      BHistoryDatabase db = getHistoryDatabase();
      try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
        // Asks only for records between the range's start and end times.
        BITable<BHistoryRecord> recs = conn.timeQuery(this.history, timeRange.getStartTime(), timeRange.getEndTime());
        Cursor<BHistoryRecord> cursor = recs.cursor();

        while (cursor.next()) {
          // The cast expects string trend records, which is the record type configureHistory gives
          // the history when it creates it.
          BStringTrendRecord rec = (BStringTrendRecord) cursor.get();
          // records with the hidden trend flag are skipped
          boolean hiddenVal = rec.getTrendFlags().getBit(4);
          if (!hiddenVal) {
            BTaskValue task = BTaskValue.staticDecodeFromString(rec.getValue());
            result.add(task);
          }  else {
            EnvironetLogging.coreTrace(this, "TaskHistory: discarding hidden record");
          }
        }
      }
    }
    return result;
  }

  private String getStationName() {

    String stationName;
    // Inside a running station its own name is used; otherwise the name is asked of
    // BEnvironetService through the component.
    if (Sys.getStation() != null) {
      stationName = Sys.getStation().getStationName();
    } else {
      stationName = BEnvironetService.getTheStationName(this.compToResolveAgainst);
    }
    return stationName;
  }

  /**
   * For example, station "Plant1" gives "/Plant1/tasks", and a null station name gives the default
   * station name followed by "/tasks".
   */
  public BHistoryId getHistoryId() {

    final String stationName = getStationName();
    final BHistoryId id;
    if (stationName == null) {
      // no station name available, use the default one
      id = BHistoryId.make("/" + DEFAULT_STATION_NAME + "/" + TASK_HISTORY_NAME);
    } else {
      id = BHistoryId.make("/" + stationName + "/" + TASK_HISTORY_NAME);
    }
    return id;
  }

  public void configureHistory() {
    final BTypeSpec typeSpec = BTypeSpec.make(BStringTrendRecord.TYPE);
    BHistoryId id = getHistoryId();

    // For example, the id "/Plant1/tasks" becomes the ord "history:/Plant1/tasks".
    BOrd ord = BOrd.make("history:" + id);
    BObject obj = null;
    try {
      OrdTarget target = ord.resolve(compToResolveAgainst);
      obj = target.get();
    } catch (Exception e) {
      // For a BEnvironetService component, a failed lookup is treated as "history not there yet"
      // and goes on to create it; for any other component, the method logs and returns, leaving
      // history as it was.
      if (compToResolveAgainst instanceof BEnvironetService) {
        EnvironetLogging.coreMessage(null, "Adding Task history...");

      } else {
        EnvironetLogging.coreError(null, "Error getting Task history: " + e.getMessage());
        return;
      }
    }
    // A resolved object that is not a BIHistory leaves history unset, so the creation path below
    // runs.
    if (obj instanceof BIHistory) {
      history = (BIHistory) obj;
    }

    if (history == null) {
      BHistoryDatabase db = getHistoryDatabase();
      BHistoryConfig config = new BHistoryConfig(id, typeSpec);
      // Unlimited capacity sets no limit on the number of records kept.
      BCapacity capacity = BCapacity.makeUnlimited();
      config.setCapacity(capacity);
      try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
        conn.createHistory(config);
        EnvironetLogging.coreMessage(this, "History added, id: " + id);

        // The new history is read back through the same connection, so later writes and reads use
        // the stored instance.
        history = conn.getHistory(config.getId());
      }
    }
  }
}
