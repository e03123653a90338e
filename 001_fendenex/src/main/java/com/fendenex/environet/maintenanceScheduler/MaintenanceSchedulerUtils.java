/*
 * Static helpers for the maintenance scheduler: matching a schedule's time, day and weekday fields
 * against a timestamp, building a schedule's start time and rewriting a one-off schedule's date,
 * turning device handles stored in instructions into components and alarm-source paths, and
 * querying schedules and task values. The query methods start from a fixed BQL string under the
 * Environet service, append a WHERE IN clause over uuid strings when a non-empty list is given,
 * and cast each result row. The device-removal methods call those queries with no filter, so they
 * visit every schedule or every task value and rewrite the device list of each one in place.
 */
package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BValueList;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BEnumSet;
import javax.baja.util.Lexicon;

/**
 * This class contains static methods
 *
 */

public class MaintenanceSchedulerUtils {
    /**
     * Throwing here means even reflective construction fails; every member is static.
     */
    private MaintenanceSchedulerUtils() {
        throw new IllegalStateException("Utility class");
      }
  private static final Context cx = null;
  /**
   * Built once when the class loads, from the module that owns BMaintenanceFolder; getLexText
   * reads its keys from this lexicon.
   */
  private static final Lexicon lex = Lexicon.make(BMaintenanceFolder.TYPE.getModule(), cx);

  private static final String ENVIRONET_SERVICE_SLOT = "station:|slot:/Services/EnvironetService";
  /**
   * Both query bases resolve the EnvironetService slot first and then select every component of
   * one type; getSchedules and getTasks append a WHERE clause to narrow the result.
   */
  private static final String BQL_SCHEDULE_BASE = ENVIRONET_SERVICE_SLOT + "|bql:select from environetCore:Schedule";
  private static final String BQL_TASKVALUE_BASE = ENVIRONET_SERVICE_SLOT + "|bql:select from environetCore:TaskValue";

  public static String getLexText(String key) {
    return lex.getText(key);
  }

  /**
   * get the first ordinal from an enum list
   */
  public static int getFirstInSet( BEnumSet s )
          throws IllegalArgumentException
  {
    // The result is the smallest ordinal, not the first one stored: for ordinals {5, 2, 9} the
    // loop returns 2. An empty set throws IllegalArgumentException.
    int[] ords = s.getOrdinals();
    if( ords.length == 0 )
      throw new IllegalArgumentException();

    int best = ords[0];
    for( int ord : ords ){
      if( ord < best )
        best = ord;
    }

    return best;
  }


  /**
   * Evaluate if the schedule start time matches the hour and minute of the date
   */
  static boolean scheduleTimeMatchesDate(BSchedule schedule, BAbsTime date) {
    BTimeSchedule ts = schedule.getTimeSchedule();
    int hour = ts.getStart().getHour();
    int minute = ts.getStart().getMinute();
    // The comparison uses minutes since midnight, so seconds and milliseconds are ignored: a start
    // of 08:30 gives 510, and a date of 08:30:45 also gives 510 and matches.
    int scheduleMinutes = (hour*60) + minute;

    hour = date.getHour();
    minute = date.getMinute();
    int dateMinutes = (hour*60) + minute;

    // return if match
    return scheduleMinutes == dateMinutes;
  }

  /**
   * Evaluate if we match day
   */
  static boolean scheduleDayMatchesDate(BSchedule schedule, BAbsTime date) {
    BDayOfMonthSchedule ts = schedule.getDaySchedule();

    // An always-effective day schedule matches any date before the set is read.
    if (ts.getAlwaysEffective()) {
      return true;
    }

    BEnumSet set = ts.getSet();

    // we are effective every day
    if (set.contains(0)) {
      return true;
    }

    int[] ordinals = set.getOrdinals();
    if (ordinals==null || ordinals.length==0) {
      // we are effective every day
      return true;
    }

    // see if any of the ordinals matches our day
    boolean matches = false;
    // The date's day of the month is compared with each ordinal; with the set {1, 15}, a date on
    // the 15th matches and one on the 14th does not.
    final int day = date.getDay();
    for (int ordinal : ordinals) {
      if (ordinal == day) {
        matches = true;
        break;
      }
    }

    return matches;
  }

  /**
   * Same rule as scheduleDayMatchesDate, applied to the weekday: always-effective, a null or NULL
   * set, or an empty set all match any date; otherwise the date's weekday ordinal must be in the
   * set.
   */
  static boolean scheduleWeekDayMatchesDate(BSchedule schedule, BAbsTime date) {
    BWeekdaySchedule ts = schedule.getWeekdaySchedule();

    if (ts.getAlwaysEffective()) {
      return true;
    }

    BEnumSet set = ts.getSet();

    if (set==null || set.equals(BEnumSet.NULL)) {
      return true;
    }

    int[] ordinals = set.getOrdinals();
    if (ordinals==null || ordinals.length==0) {
      // we are effective every day
      return true;
    }

    // see if any of the ordinals matches our day
    boolean matches = false;
    final int weekDay = date.getWeekday().getOrdinal();
    for (int ordinal : ordinals) {
      if (ordinal == weekDay) {
        matches = true;
        break;
      }
    }

    return matches;
  }

  /**
   * Assembles an absolute time from the year schedule's year, the schedule's month and day, and
   * the time schedule's start down to the millisecond.
   */
  public static BAbsTime getAbsStartTimeFromSchedule(BSchedule schedule) {
    BTimeSchedule ts = schedule.getTimeSchedule();
    int year = schedule.getYearSchedule().getYear();
    BMonth month = schedule.getMonth();
    int day = schedule.getDay();

    int hour = ts.getStart().getHour();
    int minutes = ts.getStart().getMinute();
    int seconds = ts.getStart().getSecond();
    int millis = ts.getStart().getMillisecond();

    return BAbsTime.make(year, month, day, hour, minutes, seconds, millis);
  }

  /**
   * Used to update the Once schedule to a new date
   */
  public static void updateScheduleDateForOnceInterval(BSchedule schedule, int year, BMonth month, int day) {
    //update year
    schedule.getYearSchedule().setYear(year);

    //update month
    BEnumSet monthSet = BEnumSet.make(
            new int[]{month.getOrdinal()},
            schedule.getMonthSchedule().getSet().getRange());

    // Each set is replaced by a single-element set that keeps the existing range, so the schedule
    // now fires only in that month; for example, March gives the set {March's ordinal}.
    schedule.getMonthSchedule().setSet(monthSet);

    //update day
    BEnumSet daySet = BEnumSet.make(
            new int[]{day},
            schedule.getDaySchedule().getSet().getRange());

    // Likewise day 15 gives the day set {15}, leaving the year, month and day schedules pointing
    // at one date.
    schedule.getDaySchedule().setSet(daySet);
  }

  /**
   * Returns null, after logging, when no remote Environet service is found, so callers must check
   * the result.
   */
  public static BMaintenanceFolder getMaintenanceFolder(BWidget src) {
    BMaintenanceFolder folder = null;
    BEnvironetService service = Environet.getRemoteService(src);
    if (service == null) {
      EnvironetLogging.coreError(src.getClass(), "ERROR getting Environet Maintenace Folder");
    } else {
      // The remote service is leased to depth 2 so that it and its child components are loaded
      // before the maintenance folder is read.
      service.lease(2);
      folder = service.getMaintenanceEventFolder();
    }

    return folder;
  }

  // TaskValue History
  public static List<BTaskValue> getClosedTasks() {
    // Reads the whole task history by taking the range from its first to its last timestamp; an
    // empty history yields an empty list rather than a query.
    TaskHistory taskHistory= new TaskHistory();
    BIHistory history = taskHistory.getHistory();


    BHistoryService hs = (BHistoryService) Sys.getService(BHistoryService.TYPE) ;
    BHistoryDatabase db = hs.getDatabase();
    // The history connection is closed by the try-with-resources block whichever branch returns.
    try (HistorySpaceConnection conn =db.getConnection(Context.NULL);
    ) {

      List<BTaskValue> tasks;
      if (conn.getRecordCount(history) > 0) {
        BAbsTimeRange range = new BAbsTimeRange(
                conn.getFirstTimestamp(history),
                conn.getLastTimestamp(history)
        );
        tasks = taskHistory.read(range);
      } else {
        tasks = new ArrayList<>();
      }

      return tasks;
    }
  }

  public static List<BComponent> getComponents(BSchedule schedule, BWidget widget) {
    BInstructions instructions = schedule.getInstructions();
    return getComponents(instructions, widget);
  }

  /**
   * Only resolved components are returned; each handle that fails to resolve is logged and
   * skipped, and a null device list yields an empty result.
   */
  public static List<BComponent> getComponents(BInstructions instructions, BWidget widget){
    List<BComponent> devices = new ArrayList<>();

    BValueList valueList = instructions.getDevices();
    if (valueList == null){
      return devices;
    }

    for(int i=0;i< valueList.size();i++){
      String deviceHandle = valueList.get(i).toString();

      BComponent device = EnvironetUtils.getComponentFromOrd(widget, deviceHandle);
      if(device != null) {
        devices.add(device);
      } else{
        // The log label names the owner of the instructions: the schedule name, or the task name
        // plus the slot path of an enclosing BTask, or "[unknown]" when there is no parent.
        String name = instructions.getParent() == null ? "[unknown]" : instructions.getParent().getName();
        if (instructions.getParent() instanceof BSchedule) {
          name = "Maintenance Schedule: " + ((BSchedule) instructions.getParent()).getScheduleName();
        } else if (instructions.getParent() instanceof BTaskValue) {
          BTaskValue taskValue = (BTaskValue) instructions.getParent();
          String source = "";
          if (taskValue.getParent() instanceof BTask) {
            source = " ord: " + ((BTask)taskValue.getParent()).getSlotPath();
          }
          name = String.format("Maintenance event '%s'" + source, taskValue.getTaskName());
        }

        EnvironetLogging.coreMessage(widget, "Could not resolve ord for " + deviceHandle + " " + name);
      }
    }

    return devices;
  }

  public static List<String> getDevicePaths(BTaskValue taskValue) {
    List<String> taskValueDevicePaths = new ArrayList<>();

    BInstructions ins = taskValue.getIntent();
    if(ins != null) {
      // A null widget is passed, so handles are resolved without a UI source.
      List<BComponent> devices = getComponents(ins, null);
      for (BComponent device : devices) {
        if (device != null) {
          taskValueDevicePaths.add(getDevicePath(device));
        }
      }
    }

    return taskValueDevicePaths;
  }

  public static List<String> getDevicePaths(BSchedule schedule) {
    List<String> scheduleDevicePaths = new ArrayList<>();

    List<BComponent> devices = getComponents(schedule, null);
    for(BComponent device : devices){
      if(device != null){
        scheduleDevicePaths.add(getDevicePath(device));
      }
    }

    return scheduleDevicePaths;
  }

  /**
   * Expects each device to have a DeviceData child component with an alarmSource slot; the path is
   * that slot's string form.
   */
  private static String getDevicePath(BComponent device) {
    BComponent deviceData = (BComponent)device.get("DeviceData");
    return deviceData.get("alarmSource").toString();
  }

  /*
  SCHEDULES
   */

  public static List<BSchedule> getSchedules(List<String> uuids) {
    StringBuilder queryBuilder = new StringBuilder(BQL_SCHEDULE_BASE);
    // A null or empty uuid list adds no WHERE clause, so every schedule under the service is
    // returned.
    if(uuids != null && !uuids.isEmpty()) {
      queryBuilder.append(" WHERE ");
      queryBuilder.append(EnvironetUtils.getBqlWhereInClause(uuids, "uuid.toString", false));
    }

    return resolveScheduleQuery(queryBuilder.toString());
  }

  private static List<BSchedule> resolveScheduleQuery(String scheduleQuery) {
    List<BSchedule> schedules = new ArrayList<>();
    BITable<BObject> results = EnvironetUtils.runQueryResolveByStation(scheduleQuery);
    Cursor cursor = results.cursor();
    while (cursor.next()) {
      // The query selects only environetCore:Schedule, which is why each row can be cast directly.
      BSchedule schedule = ((BSchedule) cursor.get());
      schedules.add(schedule);
    }

    return schedules;
  }

  private static List<BTaskValue> resolveTaskValueQuery(String taskValueQuery) {
    List<BTaskValue> taskValues = new ArrayList<>();
    BITable<BObject> results = EnvironetUtils.runQueryResolveByStation(taskValueQuery);
    Cursor cursor = results.cursor();
    while (cursor.next()) {
      BTaskValue taskValue = ((BTaskValue) cursor.get());
      taskValues.add(taskValue);
    }

    return taskValues;
  }



  /*
   TASKVALUES
 */


  public static List<BTaskValue> getTasks(List<String> uuids) {
    return getTasks(uuids, false);
  }

  public static List<BTaskValue> getTasksByScheduleUuid(List<String> uuids) {
    return getTasks(uuids, true);
  }

  private static List<BTaskValue> getTasks(List<String> uuids, boolean bySchedule) {
    StringBuilder queryBuilder = new StringBuilder(BQL_TASKVALUE_BASE);
    // The same uuid list filters on either the task's own uuid or the uuid of the schedule it came
    // from, chosen by bySchedule.
    String property = bySchedule ? "scheduleUuid.toString" : "uuid.toString";
    if(uuids != null && !uuids.isEmpty()) {
      queryBuilder.append(" WHERE ");
      queryBuilder.append(EnvironetUtils.getBqlWhereInClause(uuids, property, false));
    }

    return resolveTaskValueQuery(queryBuilder.toString());
  }

  public static void removeDeviceReferencesInTasks(BComponent device) {
    String deviceHandle = device.getHandleOrd().toString();
    // Passing null fetches every task value, so the handle is looked up in each task's intent and
    // performed lists.
    List<BTaskValue> tasks = getTasks(null,false);

    for (BTaskValue taskValue : tasks) {
      BInstructions intent = taskValue.getIntent();
      BValueList intentDevices = intent.getDevices();
      if (intentDevices.contains(BString.make(deviceHandle))) {
        // BValueList.remove returns a new list that is written back through setDevices; only the
        // first matching entry is removed, so a list [a, h, b] becomes [a, b], but a second h in
        // the list would remain.
        int index = EnvironetUtils.bValueListIndexOf(intentDevices, BString.make(deviceHandle));
        intent.setDevices(BValueList.remove(intentDevices, index));
      }


      BInstructions performed = taskValue.getPerformed();
      BValueList performedDevices = performed.getDevices();
      if (performedDevices.contains(BString.make(deviceHandle))) {
        int index = EnvironetUtils.bValueListIndexOf(performedDevices, BString.make(deviceHandle));
        performed.setDevices(BValueList.remove(performedDevices, index));
      }

    }

  }

  public static void removeDeviceReferencesInSchedules(BComponent device) {
    String deviceHandle = device.getHandleOrd().toString();
    // Same removal as for tasks, applied to each schedule's instructions; schedules without the
    // handle are left unchanged.
    List<BSchedule> schedules = getSchedules(null);

    for(BSchedule schedule: schedules){
      BInstructions instructions = schedule.getInstructions();
      BValueList devices = instructions.getDevices();
      if(devices.contains(BString.make(deviceHandle))){
        int index = EnvironetUtils.bValueListIndexOf(devices, BString.make(deviceHandle));
        instructions.setDevices(BValueList.remove(devices, index));
      }
    }
  }
}
