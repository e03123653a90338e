/*
 * A Niagara component that drives one task's lifecycle through four actions (ready, begin, finish,
 * close). Each action delegates to the BTaskValue that the component holds. When the component
 * starts, it runs ready either immediately or from a Clock timer set for the scheduled start, and
 * autoFinish does the same for finish at the scheduled end. The schedule constructors copy
 * instructions, times and names from a BSchedule and then send an e-mail notification. Devices are
 * put into or taken out of maintenance through their first alarm-sum child. A static map shared by
 * all tasks records which task last claimed each device, so that ending one task does not release
 * a device that another task holds.
 */
package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.maintenanceScheduler.model.TaskState;
import com.fendenex.environet.util.GsonStringRepresentation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailService;
import javax.baja.io.BIEncodable;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
The BTask object contains the data for a task. For a scheduled task,
this object is created from a BSchedule object, using the schedule's next event
time and instructions. The task data is held in a BTaskValue and written to
TaskHistory when the task is stored.
 */
public class BTask
  extends BComponent
  implements BIEncodable
{

  @Override
  public void started()
  {
    // A UUID that is null, empty or only whitespace is replaced, so every started task has an
    // identifier.
    if (getUuid() == null || getUuid().trim().isEmpty())
    {
      setUuid(CommonUtils.generateUUID());
    }

    BAbsTime startTime = getTaskValue().getScheduledStart();
    BAbsTime now = BAbsTime.make();
    // The timer is set only when the start is strictly in the future. For example, with a start of
    // 10:00, a time of 09:30 sets a timer, but a time of 10:00 runs ready at once.
    if (now.isBefore(startTime))
    {
      EnvironetLogging.coreTrace(this, "BTask "  + getName() + " started(): ord=" + getSourceOrd() +
          "  setting start timer for " + startTime + "  now=" +  now.toTimeString(null));
      // The Clock fires the ready action at startTime, so the work happens in doReady.
      Clock.schedule(this, startTime, ready, BBoolean.TRUE);
    }
    else
    {
      EnvironetLogging.coreTrace(this, "BTask "  + getName() + " started(): ord=" + getSourceOrd() +
          "  STARTING NOW!!! start = " + startTime + "  now=" +  now.toTimeString(null));
      ready();
    }
  }

  public BTask()
  {
  }
  
  public BTask(BSchedule schedule)
  {
    this();
    // A new UUID is always generated, even when the schedule is null. That is how DEFAULT is
    // built.
    setUuid(CommonUtils.generateUUID());
    if (schedule != null)
    {
      if (inTest)
        testSchedule = schedule;
      BOrd scheduleOrd = schedule.getSlotPathOrd();
      if (scheduleOrd != null)
      {
        // The schedule ord must be stored first, because locateSchedule() resolves the schedule
        // from the task value's schedule ord.
        setScheduleOrd(scheduleOrd.toString());
      }
      if (locateSchedule() != null)
      {
        BInstructions instructions = locateSchedule().getInstructions();
        getTaskValue().copyIntent(instructions);;
        getTaskValue().copyPerformed(instructions);
        BAbsTime readyTime = schedule.getNextTime();
        getTaskValue().setScheduledStart(readyTime);
        // The scheduled end is the scheduled start plus the schedule length.
        getTaskValue().setScheduledEnd(getTaskValue().getScheduledStart().add(schedule.getLength()));
        getTaskValue().setAutomaticMode(schedule.getAutomaticMode());
        getTaskValue().setEventType(schedule.getEventType());
        setTaskName(schedule.getScheduleName());
        setScheduleUuid(schedule.getUuid());
        sendNotification();
      }
    }
  }
  
  public BTask(BSchedule schedule, boolean runFromTest)
  {
    this();
    setUuid(CommonUtils.generateUUID());
    if (schedule != null)
    {
      if (runFromTest)
      {
        // This sets a static flag, so it puts every BTask into test mode, not just this one. After
        // that, e-mail is suppressed and schedules come from testSchedule.
        setInTest(true);
        testSchedule = schedule;
      }
      BOrd scheduleOrd = schedule.getSlotPathOrd();
      if (scheduleOrd != null)
      {
        setScheduleOrd(scheduleOrd.toString());
      }
      if (locateSchedule() != null)
      {
        BInstructions instructions = locateSchedule().getInstructions();
        getTaskValue().copyIntent(instructions);
        getTaskValue().copyPerformed(instructions);
        BAbsTime readyTime = schedule.getNextTime();
        getTaskValue().setScheduledStart(readyTime);
        getTaskValue().setScheduledEnd(getTaskValue().getScheduledStart().add(schedule.getLength()));
        getTaskValue().setAutomaticMode(schedule.getAutomaticMode());
        setTaskName(schedule.getScheduleName());
        setScheduleUuid(schedule.getUuid());
        sendNotification();
      }
    }
  }

  /**
   * Removes this task from its parent component. If there is no parent, an error is logged, except
   * in test mode.
   */
  public void dissociate() {
    BComponent parent = (BComponent) getParent();
    if (parent != null)
    {
      parent.remove(this);
    }
    else if (!inTest)
    {
      EnvironetLogging.coreError(this, "Error: BTask could not locate parent!");
    }
  }

  /**
   * doReady, doBegin, doFinish and doClose are the handlers the framework calls for the matching
   * actions. Each one passes this task to its BTaskValue, which applies the state change.
   */
  public void doReady()
  {
    getTaskValue().ready(this);
  }

  public void doBegin()
  {
    getTaskValue().begin(this);
  }

  public void doFinish()
  {
    getTaskValue().finish(this);
  }

  public void doClose()
  {
    getTaskValue().close(this);
  }

  /**
   * These three checks report whether the held task value is in the state that the next transition
   * needs.
   */
  public boolean canStart()
  {
    return getTaskValue().isReady();
  }

  public boolean canFinish()
  {
    return getTaskValue().isActive();
  }

  public boolean canClose()
  {
    return getTaskValue().isComplete();
  }
  
  public void store()
  {
    // The current task value is written through a TaskHistory built for this task.
    TaskHistory history = new TaskHistory(this);
    history.write(getTaskValue());
  }

  /**
   * Returns the first alarm sum child of the given device component, or null.
   * The alarm sum is needed to actually put the device in maintenance.
   */
  private static BAlarmSum getAlarmSum(BObject obj)
  {
    BAlarmSum result;
    // Anything that is not a component has no children to search, so the result is null.
    if (!(obj instanceof BComponent))
      return null;
    BAlarmSum alarmSums[] = ((BComponent)obj).getChildren(BAlarmSum.class);
    if (alarmSums.length == 0)
    {
      result = null;
    }
    else
    {
      result = alarmSums[0];
    }

    return result;
  }

  private void setMaintenanceOnDevice(String deviceOrd, boolean maintenanceOn)
  {
    BObject workObject;
    try
    {
      // A missing "h:" prefix is added before resolving. For example, "abc" becomes "h:abc", and
      // an ord that already starts with "h:" is left unchanged.
      String ord = deviceOrd;
      if (!ord.startsWith("h:"))
        ord = "h:" + ord;
      workObject = BOrd.make(ord).resolve(Sys.getStation()).get();
    }
    catch (UnresolvedException c)
    {
      EnvironetLogging.coreError(this, "ERROR: cannot resolve ord " + deviceOrd);
      return;
    }
    if (!(workObject instanceof BComponent))
    {
      EnvironetLogging.coreError(this, "ERROR: cannot resolve device " + deviceOrd);
      return;
    }
    BAlarmSum alarmSum = getAlarmSum(workObject);
    if (alarmSum == null)
    {
      EnvironetLogging.coreError(this, "ERROR: could not locate Alarm Sum; workComponent=" + workObject);
      return;
    }
    // If we are trying to end a task, check to make sure  we have not been joined to
    // a second task in progress. In that case, just log it and don't take the device
    // out of maintenance.
    BTask managedBy = getManagingTask(deviceOrd);
    // The check applies only when turning maintenance off, and only if a task with a different
    // UUID has claimed the device. In every other case the flag is written.
    if (!maintenanceOn && (managedBy != null) && !getUuid().equals(managedBy.getUuid()))
    {
      EnvironetLogging.coreMessage(this, "Device " + ((BComponent) workObject).getDisplayName(null) + " is now in task: " +
          managedBy.getTaskName() );
      EnvironetLogging.coreMessage(this, "   keeping device in maintenance.");
    }
    else
    {
      alarmSum.setInMaintenance(maintenanceOn);
      if (maintenanceOn)
        EnvironetLogging.coreMessage(this, "Put device " + ((BComponent) workObject).getDisplayName(null) + " in maintenance.");
      else
        EnvironetLogging.coreMessage(this, "Took device " + ((BComponent) workObject).getDisplayName(null) + " out of maintenance.");
    }
  }
  
  private void setMaintenanceOnDevices(boolean maintenanceOn)
  {
    // Only BString entries are treated as device ords. Any other entry is logged, and the loop
    // continues.
    BValue[] deviceOrds = getTaskValue().getPerformed().getDevices().toArray();
    for (BValue anOrd : deviceOrds)
    {
      if (anOrd instanceof BString)
      {
        setMaintenanceOnDevice(anOrd.toString(null), maintenanceOn);
      }
      else
      {
        EnvironetLogging.coreError(this, "ERROR: bad type in ord array: " + anOrd + "  " + anOrd.getClass().toString());
      }
    }
  }

  public void activateDevices()
  {
    // Clears the maintenance flag on every device in the performed instructions. A device claimed
    // by another task stays in maintenance.
    setMaintenanceOnDevices(false);
  }

  public void deactivateDevices()
  {

    // This task claims the devices first, so a later release by an earlier task will see this task
    // as the manager and leave the devices in maintenance.
    assignDevicesToThisTask();
    setMaintenanceOnDevices(true);
  }

  /**
   * Encode a BTask to a DataOutput
   */
  public void encode(DataOutput out)
  throws IOException
  {
    // The Gson string is written with writeUTF, so an encoding longer than 65535 bytes fails with
    // a UTFDataFormatException.
    out.writeUTF(encodeToString());
  }

  /**
   * Decode and return an instance of BTask
   */
  public BObject decode(DataInput in)
  throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode a BTask to a String
   */
  public String encodeToString()
    throws IOException
  {
    return GsonStringRepresentation.serialize(this);
  }

  /**
   * Decode and return an instance of BTask
   */
  public BTask decodeFromString(String s)
  {
    // The runtime class is deserialized, so the result is a new object of this task's concrete
    // type.
    return GsonStringRepresentation.deserialize(s, getClass());
  }
    
  private BSchedule locateSchedule()
  {
    BSchedule result = null;
    // In test mode, the stored testSchedule is returned without resolving any ord.
    if (inTest)
      result = testSchedule;
    else
    {
      try
      {
        String ord = getTaskValue().getScheduleOrd();
        // An empty ord gives null. A resolved object that is not a BSchedule makes the cast throw,
        // and only UnresolvedException is caught.
        if (ord.length() > 0)
          result = (BSchedule) BOrd.make(getTaskValue().getScheduleOrd()).resolve(Sys.getStation()).get();
      }
      catch (UnresolvedException e)
      {
        EnvironetLogging.coreError(this, "ERROR: could not locate schedule for ord " + getTaskValue().getScheduleOrd());
      }
    }
    return result;
  }

  // Most of the accessors below delegate to the taskValue object.

  public static final Property taskValue = newProperty(0, new BTaskValue(), null);
  public BTaskValue getTaskValue() { return (BTaskValue)get(taskValue); }
  public void setTaskValue(BTaskValue v) { set(taskValue, v, null); }
  
  public static final Property sourceOrd = newProperty(1, "", null);
  public String getSourceOrd() { return getString(sourceOrd); }
  public void setSourceOrd(String v) { setString(sourceOrd, v, null); }
  
  public String getUuid() { return getTaskValue().getUuid(); }
  public void setUuid(String uuid) { getTaskValue().setUuid(uuid); }
  private void setScheduleUuid(String uuid) { getTaskValue().setScheduleUuid(uuid); }
  
  String getTaskName() { return getTaskValue().getTaskName(); }
  void setTaskName(String taskName) { getTaskValue().setTaskName(taskName); }
  
  public BInstructions getPerformed() { return getTaskValue().getPerformed(); }
  BAbsTime getScheduledStart() { return getTaskValue().getScheduledStart(); }
  private BAbsTime getScheduledEnd() { return getTaskValue().getScheduledEnd(); }
  public String getNotes() { return getTaskValue().getNotes(); }
  public BInstructions getIntent() { return getTaskValue().getIntent(); }
  public void setNotes(String value)  { getTaskValue().setNotes(value); }
  
  public String getTaskStateString() { return getTaskValue().getTaskStateString(); }

  /**
   * Refreshes the performed instructions from the schedule's current instructions. If the schedule
   * cannot be located, nothing happens.
   */
  public void copyPerformed()
  {
    BSchedule schedule = locateSchedule();
    if (schedule != null)
    {
      getTaskValue().copyPerformed(schedule.getInstructions());
    }
  }
  
  /**
   * Refreshes the intended instructions the same way as copyPerformed. If no schedule is found,
   * nothing happens.
   */
  public void copyIntent()
  {
    BSchedule schedule = locateSchedule();
    if (schedule != null)
    {
      getTaskValue().copyIntent(schedule.getInstructions());
    }
  }
  
  public void setState(TaskState state) { getTaskValue().setState(state); }
  
  /**
   * Both the actual end and the actual start are stamped with the current time when they are
   * called.
   */
  public void setActualEnd() { getTaskValue().setActualEnd(BAbsTime.make()); }
  
  public boolean isAutomaticMode() { return getTaskValue().getAutomaticMode(); }
  
  private static void setInTest(boolean inTest) { BTask.inTest = inTest; }

  public void setActualStart() { getTaskValue().setActualStart(BAbsTime.make()); }

  public void sendNotification() {
    // Notifications are sent only outside test mode.
    if (!inTest)
      doSendEmail();
  }

  // Fallback e-mail service used when the station provides none.
  private  BEmailService alternateEmailService = null;

  // returns either the e-mail service component from the station or the alternate e-mail service.
  private BEmailService getEmailService()
  {
    BEmailService result;
    try
    {
      // Any exception from the service lookup counts as a missing service, and the fallback field
      // is tried next.
      result = (BEmailService) Sys.getService(BEmailService.TYPE);
    }
    catch (Exception ex)
    {
      result = null;
    }

    if (result == null)
      result = alternateEmailService;

    if (result == null)
      EnvironetLogging.coreWarning(this, "Email service not found, no email notifactions will be sent.");
    return result;
  }

  public void doSendEmail() {
    BEmailService component = getEmailService();
    BTaskValue taskValue = getTaskValue();
    BInstructions instructions = getPerformed();
    String recipients = instructions.getEmailRecipients();
    // Mail is sent only when an e-mail service exists and the recipient list is not blank.
    // Otherwise the call does nothing.
    if ((taskValue != null) && (component != null) && (!recipients.trim().isEmpty())) {
      // The subject and body formats are expanded against the task value, so they can include task
      // fields.
      String subject = instructions.getEmailSubject().format(taskValue);
      String body = instructions.getEmailBody().format(taskValue);
      EnvironetLogging.coreTrace(this, "Sending email\n\t" + subject + "\n\t" + body);
      BEmail email = new BEmail(recipients, subject,body);
      email.setFrom(BEmailAddress.make(instructions.getEmailFrom()));
      component.send(email);
    }
  }

  /**
   * Only automatic-mode tasks finish themselves. A future scheduled end sets a Clock timer for the
   * finish action, and an end that is now or already past finishes at once.
   */
  public void autoFinish() {
    if (isAutomaticMode())
    {
      BAbsTime endTime = getScheduledEnd();
      BAbsTime now = BAbsTime.make();
      if (now.isBefore(endTime))
      {
        EnvironetLogging.coreTrace(this, "BTask "  + getName() + " started(): ord=" + getSourceOrd() +
            "  setting end timer for " + endTime.toTimeString(null) + "  now=" +  now.toTimeString(null));
        Clock.schedule(this, endTime, finish, BBoolean.TRUE);
      }
      else
      {
        finish();
      }
    }
  }

  private BSchedule testSchedule;
  static final String TASK_NAME = "Task?";
  private static boolean inTest = false;

  /**
   * Each action has no flags and no argument type. Calling a method such as ready() invokes the
   * action, which the framework sends to the matching do method.
   */
  public static final Action ready = newAction(0, null);
  public void ready()
  {
    invoke(ready, null, null);
  }

  public static final Action begin = newAction(0, null);
  public void begin()
  {
    invoke(begin, null, null);
  }

  public static final Action finish = newAction(0, null);
  public void finish()
  {
    invoke(finish, null, null);
  }

  public static final Action close = newAction(0, null);
  public void close()
  {
    invoke(close, null, null);
  }

  public static final Action sendEmail = newAction(0, null);
  public void sendEmail()
  {
    invoke(sendEmail, null, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTask.class);

  /**
   * This map is static and shared by all tasks. It maps a raw device ord to the task that last
   * claimed it, a later claim replaces an earlier one, and all access goes through
   * managingTasksSync.
   */
  private static  HashMap<String, BTask> managingTasks = new HashMap<String, BTask>();
  private static final Object managingTasksSync = new Object();

  private void setScheduleOrd(String string) {
    getTaskValue().setScheduleOrd(string);
  }

  /**
   * Record this task as the managing task of all devices in its performed instructions.
   * Used when the devices are put in maintenance.
   */
  private void assignDevicesToThisTask()
  {
    synchronized (managingTasksSync)
    {
      BValue[] deviceOrds = getTaskValue().getPerformed().getDevices().toArray();
      for (BValue anOrd : deviceOrds)
      {
        // Entries that are not strings are skipped here without logging.
        if (anOrd instanceof BString)
        {
          String ord = anOrd.toString(null);
          managingTasks.put(ord, this);
        }
      }
    }
  }

  /**
   * Returns the task currently managing the given device, or null if none.
   * Used when taking a device out of maintenance, so that a device now
   * managed by another task is left in maintenance.
   */
  private BTask getManagingTask(String deviceOrd)
  {
    BTask startedBy = null;
    synchronized (managingTasksSync)
    {
      startedBy = managingTasks.get(deviceOrd);
    }
    return startedBy;
  }

  /**
   * Built with a null schedule, so it only gets a fresh UUID. No schedule lookup runs and no
   * e-mail is sent.
   */
  public static final BTask DEFAULT = new BTask(null);
  
}
