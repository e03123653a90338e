package com.fendenex.environet.maintenanceScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.link.points.BAlarmSum;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.baja.batchJob.BValueList;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.history.BHistoryService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BEnumSet;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Maintenance schedules and their tasks in a started station. */
class BMaintenanceFolderTest {

  /**
   * JUnit makes a new test instance for each test method, so each test builds and starts its own
   * station.
   */
  private final BStation station = new BStation();

  @AfterEach
  void stopStation() {
    // Runs even when an assertion fails, so a started station never outlives its test.
    station.stopStation();
  }

  /**
   * A once-off schedule a few seconds ahead launches its task; the task readies and begins at its
   * start (device into maintenance), finishes at its end (device out of maintenance), is closed by
   * hand, mails each change and lands in the task history.
   */
  @Test
  void onceScheduleLaunchesTaskThatRunsThroughItsStates() throws Exception {
    BFolder services = new BFolder();
    station.add("Services", services);
    BEmailService emailService = new BEmailService();
    BOutgoingAccount account = new BOutgoingAccount();
    emailService.add("OutgoingAccount", account);
    services.add("EmailService", emailService);
    services.add("HistoryService", new BHistoryService());
    BComponent device = new BComponent();
    station.add("Device", device);
    BAlarmSum alarmSum = new BAlarmSum();
    device.add("AlarmSum", alarmSum);
    BEnvironetService environetService = new BEnvironetService();
    services.add("EnvironetService", environetService);
    station.startStation();
    // The task history is set up by the service's start behind its licence check, which refuses
    // on this unlicensed station: the test does that step itself.
    new TaskHistory(environetService);
    BMaintenanceFolder folder = environetService.getMaintenanceEventFolder();

    // Only whole seconds reach the schedule: with now at 10:00:00.700 this gives 10:00:03.700, and
    // the schedule starts at 10:00:03.000, two to three seconds ahead.
    BAbsTime start = BAbsTime.make(System.currentTimeMillis() + 3000);
    BSchedule schedule = new BSchedule();
    schedule.setScheduleName("Weekly Check");
    schedule.setScheduleSelector(BScheduleSelector.day);
    // Year, month and day each pin one value with alwaysEffective off, so the schedule matches
    // this one date only.
    schedule.getYearSchedule().setYear(start.getYear());
    schedule.getYearSchedule().setAlwaysEffective(false);
    // The new set keeps the range of the current set and changes only which month is chosen.
    schedule.getMonthSchedule().setSet(BEnumSet.make(new int[] {start.getMonth().getOrdinal()}, schedule.getMonthSchedule().getSet().getRange()));
    schedule.getMonthSchedule().setAlwaysEffective(false);
    schedule.getDaySchedule().setSet(BEnumSet.make(new int[] {start.getDay()}, schedule.getDaySchedule().getSet().getRange()));
    schedule.getDaySchedule().setAlwaysEffective(false);
    schedule.getTimeSchedule().setStart(BTime.make(start.getHour(), start.getMinute(), start.getSecond(), 0));
    // The finish is two seconds after the start, matching the length set below.
    schedule.getTimeSchedule().setFinish(schedule.getTimeSchedule().getStart().add(BRelTime.makeSeconds(2)));
    schedule.setLength(BRelTime.makeSeconds(2));
    schedule.getInstructions().setEmailRecipients("ops@example.com");
    schedule.getInstructions().setDevices(BValueList.make(new BString[] {BString.make(device.getHandleOrd().toString())}));
    folder.add("Scheduled$20Event?", schedule);

    // There is no wait before this check: the launch happens during the add.
    BTask[] tasks = folder.getChildren(BTask.class);
    assertEquals(1, tasks.length);
    BTask task = tasks[0];
    assertEquals("Weekly Check", task.getTaskName());
    // A once-off schedule removes itself after launching.
    assertEquals(0, folder.getChildren(BSchedule.class).length);
    assertTrue(task.getTaskValue().isPending());

    // At its start the task readies and, being automatic, begins: the device goes into maintenance.
    waitFor(alarmSum::getOverrideOutToMaintenance, 6000);
    assertTrue(task.getTaskValue().isActive());
    // At its end it finishes: the device leaves maintenance.
    waitFor(() -> !alarmSum.getOverrideOutToMaintenance(), 6000);
    assertTrue(task.canClose());
    // Closing only after the three mails have arrived keeps the Closed mail fourth in the list
    // checked below.
    waitFor(() -> account.getSentMails().size() == 3, 2000);
    task.close();
    assertNull(task.getParent());

    List<String> subjects = new java.util.ArrayList<>();
    for (BEmail mail : account.getSentMails()) subjects.add(mail.getSubject());
    assertEquals(List.of("Work order Weekly Check is now Pending", "Work order Weekly Check is now Active",
        "Work order Weekly Check is now Complete", "Work order Weekly Check is now Closed"), subjects);

    // The range runs from the epoch to one second ahead, so it covers every record written during
    // the test.
    List<BTaskValue> history = new TaskHistory().read(new BAbsTimeRange(BAbsTime.make(0), BAbsTime.make(System.currentTimeMillis() + 1000)));
    assertEquals(1, history.size());
    assertTrue(history.get(0).isClosed());
    assertEquals("Weekly Check", history.get(0).getTaskName());
  }

  @Test
  void manualTaskRefusesTransitionsOutOfOrder() throws Exception {
    BFolder services = new BFolder();
    station.add("Services", services);
    BEmailService emailService = new BEmailService();
    BOutgoingAccount account = new BOutgoingAccount();
    emailService.add("OutgoingAccount", account);
    services.add("EmailService", emailService);
    BMaintenanceFolder folder = new BMaintenanceFolder();
    station.add("Maintenance", folder);
    station.startStation();

    BSchedule schedule = new BSchedule();
    schedule.setScheduleName("Filter Swap");
    schedule.setAutomaticMode(false);
    schedule.setScheduleSelector(BScheduleSelector.now);
    schedule.getInstructions().setEmailRecipients("ops@example.com");
    folder.add("Scheduled$20Event?", schedule);
    // With the "now" selector the task is launched during the add, so index 0 exists at once.
    BTask task = folder.getChildren(BTask.class)[0];
    // A manual task stops at Ready, and waits for someone to begin it.
    assertTrue(task.canStart());

    // From Ready, finish and close are refused and the task can still start.
    task.finish();
    task.close();
    assertTrue(task.canStart());
    task.begin();
    assertTrue(task.canFinish());
    // Once the task is Active, begin, ready and close are refused and it can still finish.
    task.begin();
    task.ready();
    task.close();
    assertTrue(task.canFinish());
    task.finish();
    assertTrue(task.canClose());
    // Once the task is Complete, begin is refused and it can still close.
    task.begin();
    assertTrue(task.canClose());
    task.close();
    assertTrue(task.getTaskValue().isClosed());
    // Closed is final: a later finish leaves it closed.
    task.finish();
    assertTrue(task.getTaskValue().isClosed());

    // One mail for each change made (launch, ready, begin, finish, close), none for a refused one.
    assertEquals(5, account.getSentMails().size());
  }

  @Test
  void taskTakesTheScheduleInstructionsAsTheyAreAtItsStart() throws Exception {
    BComponent device = new BComponent();
    station.add("Device", device);
    BAlarmSum alarmSum = new BAlarmSum();
    device.add("AlarmSum", alarmSum);
    BMaintenanceFolder folder = new BMaintenanceFolder();
    station.add("Maintenance", folder);
    station.startStation();

    // A daily schedule starting in a few seconds: its reminder time has passed, so the task is
    // launched at once and starts later.
    BAbsTime start = BAbsTime.make(System.currentTimeMillis() + 3000);
    BSchedule daily = new BSchedule();
    daily.setScheduleName("Daily Round");
    daily.setScheduleSelector(BScheduleSelector.daily);
    daily.getTimeSchedule().setStart(BTime.make(start.getHour(), start.getMinute(), start.getSecond(), 0));
    daily.setLength(BRelTime.makeSeconds(1));
    folder.add("Scheduled$20Event?", daily);
    assertEquals(1, folder.getChildren(BTask.class).length);

    // The device is added to the schedule after the launch, before the start.
    daily.getInstructions().setDevices(BValueList.make(new BString[] {BString.make(device.getHandleOrd().toString())}));
    // These waits pass only if the task reads the devices at its start, not at its launch.
    waitFor(alarmSum::getOverrideOutToMaintenance, 6000);
    waitFor(() -> !alarmSum.getOverrideOutToMaintenance(), 6000);
  }

  @Test
  void reminderLaunchesTheTaskAheadOfItsStart() throws Exception {
    BMaintenanceFolder folder = new BMaintenanceFolder();
    station.add("Maintenance", folder);
    station.startStation();

    // Start at 10:00:04 and a reminder of -2 s put the launch at 10:00:02, after the check for no
    // task below.
    BAbsTime start = BAbsTime.make(System.currentTimeMillis() + 4000);
    BSchedule daily = new BSchedule();
    daily.setScheduleName("Early Notice");
    daily.setScheduleSelector(BScheduleSelector.daily);
    daily.setEventType(BEventType.planned);
    daily.getTimeSchedule().setStart(BTime.make(start.getHour(), start.getMinute(), start.getSecond(), 0));
    daily.setReminder(BRelTime.makeSeconds(-2));
    daily.setLength(BRelTime.makeSeconds(1));
    folder.add("Scheduled$20Event?", daily);
    // The reminder time lies ahead: nothing is launched yet.
    assertEquals(0, folder.getChildren(BTask.class).length);

    waitFor(() -> folder.getChildren(BTask.class).length == 1, 4000);
    BTask task = folder.getChildren(BTask.class)[0];
    assertTrue(task.getTaskValue().isPending());
    // The launch has not moved the schedule on: its next start is still the one this task was made
    // for.
    assertEquals(daily.getNextStart(), task.getTaskValue().getScheduledStart());
    assertEquals(BEventType.planned, task.getTaskValue().getEventType());
    // A recurring schedule stays for its next time.
    assertEquals(1, folder.getChildren(BSchedule.class).length);
    // Waiting through the start and the one-second length shows the task completes.
    waitFor(task::canClose, 6000);
  }

  /** Two schedules whose reminders fall at the same instant: both tasks run, the station does not hang. */
  @Test
  void twoSchedulesLaunchingAtTheSameInstantBothRunTheirTasks() throws Exception {
    BMaintenanceFolder folder = new BMaintenanceFolder();
    station.add("Maintenance", folder);
    BAlarmSum[] alarmSums = {new BAlarmSum(), new BAlarmSum()};
    BComponent[] devices = {new BComponent(), new BComponent()};
    for (int i = 0; i < 2; i++) {
      devices[i].add("AlarmSum", alarmSums[i]);
      station.add("Device" + i, devices[i]);
    }
    station.startStation();

    // Both schedules share one start and one reminder, so both launch at the same instant.
    BAbsTime start = BAbsTime.make(System.currentTimeMillis() + 4000);
    for (int i = 0; i < 2; i++) {
      BSchedule daily = new BSchedule();
      daily.setScheduleName("Round " + i);
      daily.setScheduleSelector(BScheduleSelector.daily);
      daily.getTimeSchedule().setStart(BTime.make(start.getHour(), start.getMinute(), start.getSecond(), 0));
      daily.setReminder(BRelTime.makeSeconds(-2));
      daily.setLength(BRelTime.makeSeconds(1));
      daily.getInstructions().setDevices(BValueList.make(new BString[] {BString.make(devices[i].getHandleOrd().toString())}));
      // Both schedules are added under the same name.
      folder.add("Scheduled$20Event?", daily);
    }
    // Each device has to go into maintenance and come out again, so both tasks ran.
    for (BAlarmSum alarmSum : alarmSums) waitFor(alarmSum::getOverrideOutToMaintenance, 6000);
    for (BAlarmSum alarmSum : alarmSums) waitFor(() -> !alarmSum.getOverrideOutToMaintenance(), 6000);
  }

  @Test
  void nextStartAndEndAcrossAMonthEnd() {
    // A once-off schedule late on the last day of January ends on the first of February.
    BSchedule once = new BSchedule();
    once.setScheduleSelector(BScheduleSelector.day);
    // Next year keeps 31 January in the future whatever today is.
    int year = BAbsTime.now().getYear() + 1;
    MaintenanceSchedulerUtils.updateScheduleDateForOnceInterval(once, year, BMonth.january, 31);
    once.getTimeSchedule().setStart(BTime.make(23, 30, 0, 0));
    // 23:30 plus 90 minutes is 01:00 the next day, which is 1 February.
    once.setLength(BRelTime.makeMinutes(90));
    BAbsTime start = once.getNextStart();
    assertEquals(BMonth.january, start.getMonth());
    assertEquals(31, start.getDay());
    BAbsTime end = once.getNextEnd();
    assertEquals(year, end.getYear());
    assertEquals(BMonth.february, end.getMonth());
    assertEquals(1, end.getDay());
    assertEquals(1, end.getHour());

    // A monthly schedule on the 31st skips the months that have no 31st.
    BMaintenanceFolder folder = new BMaintenanceFolder();
    station.add("Maintenance", folder);
    station.startStation();
    BSchedule monthly = new BSchedule();
    monthly.setScheduleSelector(BScheduleSelector.monthly);
    monthly.getDaySchedule().setSet(BEnumSet.make(new int[] {31}, monthly.getDaySchedule().getSet().getRange()));
    monthly.getDaySchedule().setAlwaysEffective(false);
    monthly.getTimeSchedule().setStart(BTime.make(9, 0, 0, 0));
    folder.add("Scheduled$20Event?", monthly);
    // From any date the next start is at least the next month with a 31st, so only the day and
    // time are checked.
    BAbsTime next = monthly.getNextStart();
    assertTrue(next.isAfter(BAbsTime.now()));
    assertEquals(31, next.getDay());
    assertEquals(9, next.getHour());
    assertEquals(0, next.getMinute());
  }

  /**
   * Polls every 50 ms until the condition holds. A condition that is already true returns at once,
   * and the test fails with "timed out" once the time has run out.
   */
  static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }
}
