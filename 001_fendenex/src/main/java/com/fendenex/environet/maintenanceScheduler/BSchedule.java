package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.util.GsonStringRepresentation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLong;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BEnumSet;

/**
 * BSchedule extends BCalendarSchedule and adds computed properties - NextStart
 * and NextEnd; also adds the ability to use the reminder property by scheduling
 * a timer according to the reminder time.
 */
public class BSchedule extends BCalendarSchedule implements BIEncodable {
	////Property: uuid
	/**
	 *  Slot:  uuid - Universally Unique Identifier
	 */
	public static final Property uuid = newProperty( 1, "", null );

	/**
	 *  Get the uuid property.
	 *  @see #uuid
	 */
	public String getUuid() { return getString( uuid ); }

	/**
	 *  Set the uuid property.
	 *  @see #uuid
	 */
	public void setUuid( String v ) { setString( uuid, v, null ); }

	//Property: scheduleName
	/**
	 *  Slot:  scheduleName - Schedule Name.
	 */
	public static final Property scheduleName = newProperty( 0, "", null );

	/**
	 *  Get the scheduleName property.
	 *  @see #scheduleName
	 */
	public String getScheduleName() { return getString(scheduleName); }

	/**
	 *  Set the scheduleName property.
	 *  @see #scheduleName
	 */
	public void setScheduleName(String v) { setString(scheduleName, v, null); }

	// Property: instructions
	/**
	 *  Slot: instructions - Instructions for this schedule.
	 */
	public static final Property instructions = newProperty(0, new BInstructions(), null);

  /**
   * Get the instructions property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#instructions
   */
  public BInstructions getInstructions() { return (BInstructions)get(instructions); }

  /**
   * Set the instructions property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#instructions
   */
  public void setInstructions(BInstructions v) { set(instructions, v, null); }

  // Property: automaticMode
  /**
   *  Slot: automaticMode - If true the engine will launch the task automatically.
   */
  public static final Property automaticMode = newProperty(0, true, null);

  /**
   * Get the automaticMode property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#automaticMode
   */
  public boolean getAutomaticMode() { return getBoolean(automaticMode); }

  /**
   * Set the automaticMode property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#automaticMode
   */
  public void setAutomaticMode(boolean v) { setBoolean(automaticMode, v, null); }

  // Property: reminder
  /**
   *  Slot: reminder - A time period prior to a scheduled task start time.
   */
  public static final Property reminder = newProperty(0, BRelTime.makeMinutes(-15), null);

  /**
   * Get the reminder property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#reminder
   */
  public BRelTime getReminder() { return (BRelTime)get(reminder); }

  /**
   * Set the reminder property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#reminder
   */
  public void setReminder(BRelTime v) { set(reminder, v, null); }

  // Property: length
  /**
   *  Slot: length - The length of the scheduled task.
   */
  public static final Property length = newProperty(0, BRelTime.makeMinutes(60), null);

  /**
   * Get the length property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#length
   */
  public BRelTime getLength() { return (BRelTime)get(length); }

  /**
   * Set the length property.
   * @see com.fendenex.environet.maintenanceScheduler.BSchedule#length
   */
  public void setLength(BRelTime v) { set(length, v, null); }

  
	/*===========================
	  Property: editMode
	 ===========================*/
	/**
	 * Slot: editMode - the edit mode for this schedule.
	 */
	public static final Property editMode = newProperty(4, BScheduleEditMode.existing, null);
	/**
	 * Get the editMode property.
	 * 
	 * @see #editMode
	 */
	public BScheduleEditMode getEditMode() { return (BScheduleEditMode)get(editMode); }
	/**
	 * Set the editMode property.
	 * 
	 * @see #editMode
	 */
	public void setEditMode(BScheduleEditMode v) { set(editMode, v, null); }

  // Property: eventType
  /**
   * Slot: eventType - A property used to determine how this schedule 
   * should behave and display.
   */
  public static final Property eventType = newProperty(0, BEventType.unknown, null);

  /**
   * Get the eventType property.
   * @see BEventType
   */
  public BEventType getEventType() { return (BEventType)get(eventType); }

  /**
   * Set the eventType property.
   * @see BEventType
   */
  public void setEventType(BEventType v) { set(eventType, v, null); }
	
  // Property: scheduleSelector
  /**
   * Slot: scheduleSelector - day, week, month or year
   * specifies which of the following schedules are effective.
   */
  public static final Property scheduleSelector = newProperty(0, BScheduleSelector.uninitialized, null);

  /**
   * Get the scheduleSelector property. - one of day/week/month or year
   */
  public BScheduleSelector getScheduleSelector() { return (BScheduleSelector)get(scheduleSelector); }
  
  /**
   * Set the scheduleSelector property. - one of day/week/month or year
   */
  public void setScheduleSelector(BScheduleSelector v) { set(scheduleSelector, v, null); }
  
  /**
   * Slot: weekofMonth.
   * @see javax.baja.schedule.BWeekOfMonthSchedule
   */
  public static final Property weekofMonth = newProperty(0, new BWeekOfMonthSchedule(), null);
  
  /**
   * Get the weekofMonth property.
   * 
   */
  public BWeekOfMonthSchedule getWeekofMonth() { return (BWeekOfMonthSchedule)get(weekofMonth); }
  
  /**
   * Set the weekofMonth property.
   */
  public void setWeekofMonth(BWeekOfMonthSchedule v) { set(weekofMonth, v, null); }

  /**
   * Slot: year.
   * @see javax.baja.schedule.BYearSchedule
   */
  public static final Property yearSchedule = newProperty(0, new BYearSchedule(), null);
  
  /**
   * Get the year property. 
   */
  public BYearSchedule getYearSchedule() { return (BYearSchedule)get(yearSchedule); }
  
  /**
   * Set the year property. 
   */
  public void setYearSchedule(BYearSchedule v) { set(yearSchedule, v, null); }


  /**
   * Slot: month.
   * @see javax.baja.schedule.BMonthSchedule
   */
  public static final Property monthSchedule = newProperty(0, new BMonthSchedule(), null);
  
  /**
   * Get the month property.
   */
  public BMonthSchedule getMonthSchedule() { return (BMonthSchedule)get(monthSchedule); }
  
  /**
   * Set the month property. 
   */
  public void setMonthSchedule(BMonthSchedule v) { set(monthSchedule, v, null); }

  /**
   * Slot: day.
   * @see javax.baja.schedule.BDayOfMonthSchedule
   */
  public static final Property daySchedule = newProperty(0, new BDayOfMonthSchedule(), null);
  
  /**
   * Get the day property. 
   */
  public BDayOfMonthSchedule getDaySchedule() { return (BDayOfMonthSchedule)get(daySchedule); }
  
  /**
   * Set the day property. 
   */
  public void setDaySchedule(BDayOfMonthSchedule v) { set(daySchedule, v, null); }

  /**
   * Slot: weekdaySchedule.
   * @see javax.baja.schedule.BWeekdaySchedule
   */
  public static final Property weekdaySchedule = newProperty(0, new BWeekdaySchedule(), null);
  
  /**
   * Get the weekdaySchedule property.
   * 
   */
  public BWeekdaySchedule getWeekdaySchedule() { return (BWeekdaySchedule)get(weekdaySchedule); }
  
  /**
   * Set the weekdaySchedule property.
   */
  public void setWeekdaySchedule(BWeekdaySchedule v) { set(weekdaySchedule, v, null); }

  /**
   * Slot: time.
   * @see javax.baja.schedule.BTimeSchedule
   */
  public static final Property timeSchedule = newProperty(0, new BTimeSchedule(), null);
  
  /**
   * Get the time property. 
   */
  public BTimeSchedule getTimeSchedule() { return (BTimeSchedule)get(timeSchedule); }
  
  /**
   * Set the time property. 
   */
  public void setTimeSchedule(BTimeSchedule v) { set(timeSchedule, v, null); }

	public static final Property sourceOrd = newProperty(5, "", null);
	
	public String getSourceOrd() {
		return getString(sourceOrd);
	}

	/**
	 * Set the <code>sourceOrd</code> property. Value is a path to the source slot for the schedule.
	 */
	public void setSourceOrd(String v) {
		setString(sourceOrd, v, null);
	}

	//Property: union
	/**
	 *  Slot:  union
	 */
	public static final Property union = newProperty(268435457, false, null);

	public boolean getUnion() {
		return getBoolean(union);
	}

	public void setUnion(boolean v) {
		setBoolean(union, v, null);
	}

	//Property: lock
	/**
	 *  Slot:  lock - While true, changes do not reschedule or launch the task.
	 */
	public static final Property lock = newProperty(5, false, null);

	public boolean getLock() {
		return getBoolean(lock);
	}

	public void setLock(boolean v) {
		setBoolean(lock, v, null);
	}

  @Override
  public void stopped()
  {
    EnvironetLogging.coreTrace(this, "BSchedule.stopped about to fire detectScheduleStop topic...");  
    
    if (myTicket != null) {
      myTicket.cancel();
      myTicket = null;
    }
    try {
      super.stopped();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // The stop topic carries the fixed BSCHEDULE_ID as its event value.
    fire(detectScheduleStop, BLong.make(BSCHEDULE_ID));
    
  }

	//////////////////////////////////////////////////////////////////
	// Actions
	//////////////////////////////////////////////////////////////////

	//Action: launchTask
	/**
	 *  Slot:  launchTask - Launch the task associated with this schedule.
	 */
	public static final Action launchTask = newAction( 0, null );

	// Method: launchTask
	/**
	 *  Invoke the launchTask action.
	 *  @see #launchTask
	 */
	public void launchTask() { invoke( launchTask, null, null ); }

	//Action: debug
	/**
	 *  Slot:  debug - Display debugging info for this schedule.
	 */
	public static final Action debug = newAction( 0, null );

	// Method: debug
	/**
	 *  Invoke the debug action.
	 *  @see #debug
	 */
	public void debug() { invoke( debug, null, null ); }
	
	//////////////////////////////////////////////////////////////////
	// Topics
	//////////////////////////////////////////////////////////////////

	//Topic: detectScheduleStop
	/**
	 * Slot:  detectScheduleStop - fired when the schedule stops.
	 */
	public static final Topic detectScheduleStop = newTopic(0, null);

	// Method: fireDetectScheduleStop
	/**
	 *  Fire an event for the detectScheduleStop topic.
	 *  @see #detectScheduleStop
	 */
	public void fireDetectScheduleStop(BValue event) { fire(detectScheduleStop, event, null); }

	@Override
	public Type getType() {
		return TYPE;
	}
	// Type
	public static final Type TYPE = Sys.loadType(BSchedule.class);

	private static final long BSCHEDULE_ID = 219385421125L;

	public static final String EVENT_NAME = "Scheduled$20Event?";

	/** 
	 * The timer ticket that times until the next timer action
	 */
	private Clock.Ticket myTicket = null;
	
	/**
	 * Time zone used for all schedule time calculations.
	 */
	private BTimeZone serverTz = BAbsTime.make().getTimeZone();
  
    public BSchedule()
    {
    	// Every new instance gets a fresh uuid. started() regenerates it only when it is blank.
    	setUuid(CommonUtils.generateUUID());
    }

    @Override
    public void started() throws Exception {
      super.started();
      
      // The uuid is regenerated only if it is blank, for example after decoding an instance that
      // has no uuid.
      if (this.getUuid() == null || this.getUuid().trim().isEmpty()) {
        setUuid(CommonUtils.generateUUID());
      }      
      
      // A schedule that has never been configured defaults to a one-day schedule for tomorrow.
      boolean scheduleUninitialized = getScheduleSelector().equals(BScheduleSelector.uninitialized);

      if(scheduleUninitialized)
      {
        EnvironetLogging.coreTrace(this, "BSchedule.started calling setScheduleForTomorrow");
        setScheduleForTomorrow();
      }
      else
        EnvironetLogging.coreTrace(this, "BSchedule.started NOT calling setScheduleForTomorrow");

      // Tell N4 not to pay attention to any of these values. Our code will use
      // the schedule selector value to control execution of schedules.
      this.getWeekofMonth().setEffectiveValue(new BStatusBoolean(true));
      this.getYearSchedule().setEffectiveValue(new BStatusBoolean(true));
      this.getMonthSchedule().setEffectiveValue(new BStatusBoolean(true));
      this.getDaySchedule().setEffectiveValue(new BStatusBoolean(true));
      this.getWeekdaySchedule().setEffectiveValue(new BStatusBoolean(true));
    
      // The schedule's own output is held false; launching is driven by tickets, not by
      // effectiveness.
      this.setIn(new BStatusBoolean(false)); // Sets schedule to not effective.
      
      // The now selector launches immediately on start; every other selector arms a reminder
      // ticket.
      if ( getScheduleSelector().equals(BScheduleSelector.now) ) launchTaskNow();
      else
        manageNextTicket("BSchedule.started()");
    }

    private void setScheduleForTomorrow() {
      // Tomorrow's year, month and day become single-value sets. Weekday and week-of-month are
      // left always effective so that they do not filter the date.
      BAbsTime tomorrow = getServerTime().nextDay();
      tomorrow = BAbsTime.make(tomorrow, getTimeZone());
      getYearSchedule().setYear(tomorrow.getYear());
      // The month set is built from the month ordinal, and the day set from the day number, each
      // keeping the existing set's range.
      BEnumSet monthSet = BEnumSet.make(new int[] { tomorrow.getMonth().getOrdinal() }, getMonthSchedule().getSet().getRange());
      getMonthSchedule().setSet(monthSet);
      BEnumSet daySet = BEnumSet.make(new int[] { tomorrow.getDay() }, getDaySchedule().getSet().getRange());
      getDaySchedule().setSet(daySet);
      getWeekofMonth().setAlwaysEffective(true);
      getYearSchedule().setAlwaysEffective(false);
      getMonthSchedule().setAlwaysEffective(false);
      getDaySchedule().setAlwaysEffective(false);
      getWeekdaySchedule().setAlwaysEffective(true);
      setScheduleSelector(BScheduleSelector.day);
    }
   
    public boolean isNew()
    {
    	boolean scheduleIsNew = false;
    	
    	// Both new_schedule and immediate edit modes count as new.
    	if ( getEditMode() == BScheduleEditMode.new_schedule ) scheduleIsNew = true;
    	if ( getEditMode() == BScheduleEditMode.immediate ) scheduleIsNew = true;
    	
    	return scheduleIsNew;
    }
    
    private BAbsTime getServerTime() {
      // Server time is taken in the time zone captured when the instance was created.
      return BAbsTime.make(System.currentTimeMillis(), getTimeZone());
    }

    private BTimeZone getTimeZone() {
      return serverTz;
    }
    
    /**
     * Returns the next valid start time of this schedule. If there is none,
     * today's start time is returned instead.
     */
    public BAbsTime getNextStart() {
      BAbsTime next = getNextValidTime();
      next = BAbsTime.make(next, getTimeZone());
      // No valid next time was found. Today's start time is returned instead, so the result can
      // lie in the past. The warning is suppressed for day schedules, which have run out once
      // their single date is gone.
      if(next.equals(BAbsTime.NULL)) {
        if (BScheduleSelector.day != getScheduleSelector()) {
          EnvironetLogging.coreWarning(this, "Warning: next time is null. Schedule=" + getScheduleName());
          final String slotPath = getSlotPath() != null? getSlotPath().toString():"Unassigned"; 
          String mess = String.format("   slot name is '%s', slot path: %s", getName(), slotPath);
          EnvironetLogging.coreWarning(this, mess);
        }
        BAbsTime pastStartTime = getPastStartTime();
        pastStartTime = BAbsTime.make(pastStartTime.getMillis(), getTimeZone());
        return pastStartTime;
      }
      return next;
    }

    /**
     * getNextValidTime
     * 
     * Default method does not take account of the start time property
     * but BCalenderSchedule.getNextTime() appears to ignore the year/month
     * properties so this method fixes that
     * 
     * @return next time after the present
     */
    public BAbsTime getNextValidTime()
    {
    	// Ordinal 1 is the day selector, used as a once off event. Its date comes straight from
    	// the year, month and day sets plus the start time, not from the calendar search.
    	if ( getScheduleSelector().getOrdinal()==1 )  // a once off event 
    	{
    		return getDateTime(); 
    	}
    	
    	BAbsTime result = getNextTime();
    	// The calendar's next time can match the year and month while missing the start time,
    	// weekday or day. This steps forward event by event, at most 200 times, until
    	// startTimeValid accepts a time.
    	for(int i = 0; i < 200 && !startTimeValid(result); i++)
    	{
    		BAbsTime last = result;
    	
    		result = nextEvent(result);
    		// When no further event exists, the last candidate is kept. The result may therefore
    		// still fail startTimeValid, and callers check it again.
    		if ( (result==null) || result.isNull() )
    		{
    			result = last;
    			break;
    		}
    	}

    	return result;
    }

    /* (non-Javadoc)
     * @see javax.baja.schedule.BCalendarSchedule#nextEvent(javax.baja.sys.BAbsTime)
     * Converts the result to this schedule's time zone. */
    @Override
    public BAbsTime nextEvent(BAbsTime after) {
      // BAbsTime.make is called on after before the null check below, so a null argument reaches
      // make first.
      after = BAbsTime.make(after, getTimeZone());
      BAbsTime result;
      if(after == null || after.isNull()) {
        result = after;
      }
      else {
        result = super.nextEvent(after);
      }
      
      // Update the time zone
      if (result!=null && result != BAbsTime.NULL) {
          result = BAbsTime.make(result, getTimeZone());
      }
      
      return result;
    }

    public BAbsTime getNextEnd() {
      // End is derived from the start, for example a 10:00 start plus the default 60 minute length
      // gives 11:00.
      BAbsTime nextEnd = getNextStart().add(getLength());
      nextEnd = BAbsTime.make(nextEnd,getTimeZone());
      return nextEnd;
    }
    /**
     * Determines whether nextTime will result in this schedule starting and returns
     * true if it will otherwise false.
     * 
     * nextTime has to match the schedule's start time and weekday, and for day or
     * month schedules also the day.
     * @param nextTime
     * @return
     */
    private boolean startTimeValid(BAbsTime nextTime) {
      
      if (nextTime == null || nextTime.isNull()) {
        EnvironetLogging.coreTrace(this, "BSchedule.manageNextTicket: next time is null, so exiting.");
        return false;
      }
      
      boolean resultTime = MaintenanceSchedulerUtils.scheduleTimeMatchesDate(this, nextTime);
      boolean resultWeekDay = MaintenanceSchedulerUtils.scheduleWeekDayMatchesDate(this,nextTime);
      boolean resultDay = true;
      boolean isDay = getScheduleSelector().getOrdinal()==1;
      boolean isMonth = getScheduleSelector().getOrdinal()==4;
      if (isDay || isMonth) {
        resultDay = MaintenanceSchedulerUtils.scheduleDayMatchesDate(this,nextTime);
      }
      boolean result = (resultTime && resultWeekDay && resultDay);
      if(!result) {
        final String scheduleStart = getTimeSchedule().getStart().toString();
        EnvironetLogging.coreTrace(this, String.format("BSchedule.manageNextTicket: start time '%s' hour and minute does not match schedule start time: %s", nextTime.toString(), scheduleStart));
        EnvironetLogging.coreTrace(this, "Not launching task");
      }
      return result;
    }

    @Override
    public void changed(Property p, Context cx) {
      super.changed(p, cx);
      // Only changes to nextTime, nextValue or lock while running and unlocked reschedule the
      // task. Setting lock back to false is what fires rescheduling after a locked edit.
      if(isRunning() && ((p == nextTime) || (p == nextValue) || (p == lock)) && !getLock()) {
        if ( BScheduleSelector.now.equals(getScheduleSelector()) ) launchTaskNow();
        else manageNextTicket("BSchedule.changed()");
      }
    }

    @Override
    public void doExecute() {
      // The now selector bypasses the calendar's own execution entirely; launchTaskNow handles it.
      if (!BScheduleSelector.now.equals(getScheduleSelector())) {
        super.doExecute();
      }
    }

    /**
     * manageNextTicket
     * 
     * Manages the next ticket which is one reminder time before the next time.
     * 
     * If the reminder time is in the future a ticket is scheduled to launch the
     * task at the reminder time, otherwise the task is launched immediately.
     */
  private synchronized void manageNextTicket(String calledFrom) {
    
      EnvironetLogging.coreTrace(this, "BSchedule.manageNextTicket being called from " + calledFrom);
      
      /* if a current ticket exists cancel it and null it
       * then create a new ticket which might run onTick
       */
      
      if (myTicket!=null) {
        EnvironetLogging.coreTrace(this, "BSchedule.manageNextTicket(String) found a ticket, cancel, and create new one. time= " + System.currentTimeMillis());

          // Any earlier ticket is cancelled first, so at most one pending launchTask ticket exists
          // per schedule.
          try {
            myTicket.cancel();
            myTicket = null;
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
      else {
        EnvironetLogging.coreTrace(this, "BSchedule.manageNextTicket(String) ticket is null, create one if reminder in the future " + System.currentTimeMillis());
        
      }
      
      /*
       * If the reminder time for the current next period is in the future
       * start a new ticket, else do the task
       */
      BAbsTime now = BAbsTime.make(BAbsTime.now(), getTimeZone());
      BAbsTime nextTime = getNextValidTime();
      nextTime = BAbsTime.make(nextTime, getTimeZone());
      
      // Nothing is scheduled or launched for a time that does not match the start time, weekday
      // and, for day or month selectors, the day.
      if (!startTimeValid(nextTime)) {
        return;
      }
      // The reminder is added to the start time, so the default of -15 minutes puts the ticket
      // before the start. For example, a 09:00 start gives a ticket at 08:45.
      BAbsTime remTime = nextTime.add(getReminder());      
      remTime = BAbsTime.make(remTime, getTimeZone());
      // When the reminder moment has already passed, the task is launched at once instead of being
      // scheduled in the past.
      if (remTime.isAfter(now))
      {
        try {
          myTicket = Clock.schedule(this, remTime, launchTask, null);
          EnvironetLogging.coreTrace(this, "BSchedule.manageNextTicket just created new ticket for reminder time = "+remTime);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else
      {
        EnvironetLogging.coreTrace( this, "BSchedule.manageNextTicket remTime.isAfter(now) is false, remTime = " + 
            remTime + ", now = " + now + ", next = " + getNextTime() + ", rem = " + getReminder());
        doLaunchTask();
      }
      EnvironetLogging.coreTrace(this,  "BSchedule.manageNextTicket(String) is exiting at time= " + System.currentTimeMillis());
    }

    private long lastTaskStartTime = 0;
    private static final int TASK_START_INTERVAL = 300; //seconds
    
    /**
     * Task is instantiated here, then compared against existing tasks held in the task folder.
     * If this specific task does not exist, then create a new task.
     */
    public synchronized void doLaunchTask() {
      // Debounce shared with launchTaskNow: nothing is created within 300 seconds (300 * 1000 ms)
      // of lastTaskStartTime. Here lastTaskStartTime is set to the next valid start, so a start
      // later than now pushes the blocked window past the current time.
      if ( System.currentTimeMillis()-lastTaskStartTime<TASK_START_INTERVAL*1000 )
      {
        return;
      }
      
      BMaintenanceFolder maintenanceFolder = (BMaintenanceFolder)getParent();
      if(maintenanceFolder != null && !maintenanceFolder.isNull()) {
        String taskName = getScheduleName();
        BTask task = new BTask(this);  
        task.setTaskName(taskName);
        if(!taskExists(task))  {
      	  EnvironetLogging.coreTrace(this, "BSchedule.doLaunchTask did not find pre-existing task: " + taskName + ", so will create a new one.");      	  
          maintenanceFolder.add("Task?", task);
          // Records the schedule's next valid start rather than the wall clock. This is the value
          // the 300 second guard above compares against.
          lastTaskStartTime = getNextValidTime().getMillis();
        }
        else {
      	  EnvironetLogging.coreTrace(this, "BSchedule.doLaunchTask found task: " + taskName + ", so no task will be launched");
        }
        // Mark once off tasks for removal
        if ( getScheduleSelector().equals(BScheduleSelector.day) || getScheduleSelector().equals(BScheduleSelector.now) )
        {
          // Lock is raised around the removal so that the changed() calls caused by removal
          // neither reschedule nor relaunch this schedule.
          setLock(true);
          EnvironetLogging.coreTrace(this, "BSchedule.doLaunchTask atttempting to remove Once schedule at " + System.currentTimeMillis());
          maintenanceFolder.remove(this);
          EnvironetLogging.coreTrace(this, "BSchedule.doLaunchTask just after call to remove Once Schedule at " + System.currentTimeMillis());
          setLock(false);
        }
    	  EnvironetLogging.coreTrace(this,  "BSchedule.doLaunchTask exiting time= " + System.currentTimeMillis());

        return;
      }
      else
      {
    	  EnvironetLogging.coreTrace(this,  "ERROR: BSchedule.doLaunchTask(): cannot find maintenanceFolder");
      }
    }
    
    /**
     * Task is instantiated here, then compared against existing tasks held in the task folder.
     * If this specific task does not exist, then create a new task.
     */
    private synchronized void launchTaskNow()
    {
      if ( System.currentTimeMillis()-lastTaskStartTime<TASK_START_INTERVAL*1000 )
      {
        return;
      }

      BMaintenanceFolder maintenanceFolder = (BMaintenanceFolder)getParent();
      if(maintenanceFolder != null && !maintenanceFolder.isNull()) 
      {
        String taskName = getScheduleName();
        BTask task = new BTask(this);  
      
        task.setTaskName(taskName);
        // The start is set one millisecond in the past so the created task is already due.
        BAbsTime startTime = BAbsTime.make(BAbsTime.now().getMillis()-1); // ensures the task starts immediately
        task.getTaskValue().setScheduledStart(startTime);
        task.getTaskValue().setScheduledEnd(task.getTaskValue().getScheduledStart().add(getLength()));
        if ( !taskExists(task) )
        {
          maintenanceFolder.add("Task?", task);
          // For the now selector the debounce is stamped with the wall clock.
          lastTaskStartTime = System.currentTimeMillis();
        }
        // The schedule removes itself by its slot name in the folder. If it is not found there,
        // nothing is removed.
        Property prop = maintenanceFolder.getProperty(getName());
        if (prop != null)
        {
          // Lock keeps the changed() handler from launching or rescheduling while the schedule is
          // removed.
          setLock(true); // Prevents schedule from executing before it has a chance to be removed.
          maintenanceFolder.remove(prop);
          setLock(false);
        }
      }
      else
      {
        EnvironetLogging.coreError(this,  "ERROR: BSchedule.launchTaskNow(): cannot find maintenanceFolder");
      }
    } 
    
    private boolean taskExists(BTask task)
    {
    	boolean result = false;
      BMaintenanceFolder maintenanceFolder = (BMaintenanceFolder)getParent();
      if(maintenanceFolder != null && !maintenanceFolder.isNull()) 
      {
        BTask[] existingTasks = (BTask[])maintenanceFolder.getChildren(BTask.class);
        EnvironetLogging.coreTrace(this, "BSchedule.taskExists # of existing tasks in maintenance folder = " + existingTasks.length);
  	    for (int i=0;i<existingTasks.length;i++)
  	    {
  	    	BTask task_i = existingTasks[i];
  	    	String existingTaskName = task_i.getTaskName();
  	    	String taskName = task.getTaskName();
  	    	EnvironetLogging.coreTrace(this, "i="+i+", BSchedule.taskExists checking: existingTaskName = " + existingTaskName + ", taskName = " + taskName);

  	    	// A task counts as already existing only when both its name and its scheduled start
  	    	// match. Same-named tasks at other starts do not block creation.
  	    	boolean found = (existingTaskName.equals(taskName));
          if ( found )
          {
            boolean foundAndSameStarts = startTimeEqual(task_i,task);
            EnvironetLogging.coreTrace(this, "BSchedule.taskExists found 2 tasks named " + taskName);
            if ( foundAndSameStarts )
            {
              result = foundAndSameStarts;
              EnvironetLogging.coreTrace(this, "BSchedule.taskExists tasks named " + taskName + " have same start times.");
              break;
            }
          }
          else
          {
            EnvironetLogging.coreTrace(this, "BSchedule.taskExists tasks not equal, keep checking...");
          }
  	    }
        EnvironetLogging.coreTrace(this, "BSchedule.taskExists returning "+ result + " at time= " + System.currentTimeMillis());
        return result;
      }         
      return result;
    }
    
    private static boolean startTimeEqual(BTask task1, BTask task2)
    {
    	BAbsTime scheduledStart1 = task1.getScheduledStart();
    	BAbsTime scheduledStart2 = task2.getScheduledStart();
    	//Millis are based on time zone...always convert to first time zone to properly compare.
    	scheduledStart2 = BAbsTime.make(scheduledStart2, scheduledStart1.getTimeZone());
    	long task1Millis = scheduledStart1.getMillis();
    	long task2Millis = scheduledStart2.getMillis();
    	EnvironetLogging.coreTrace(null, "BSchedule.startTimeEqual(BTask, BTask): task1Millis = " + task1Millis + ", task2Millis = " + task2Millis );
    	return ( task1Millis - task2Millis == 0 );
    }

    public void doDebug() {
      String name = getScheduleName();
      boolean union = getUnion();
      boolean isEff = isEffective(getServerTime());
      EnvironetLogging.coreTrace(this, "BSchedule " + name + ": union=" + union + "  effective=" + isEff);
    }

    /*-----------------------------------------------------------------------
     * Private
     *-----------------------------------------------------------------------
     */

    private BAbsTime getPastStartTime() {
      // Today's date is combined with the schedule's start time.
      BAbsTime readyTime = BAbsTime.make(getServerTime(), getTimeSchedule().getStart()); 
      readyTime = BAbsTime.make(readyTime, getTimeZone());
      return readyTime;
    }
    
	BMonth getMonth() {
		BMonth result;
		try {
			final BMonthSchedule monthSchedule = getMonthSchedule();
			final BEnumSet monthSet = monthSchedule.getSet();
			// The first member of the month set is used. An empty set throws, and the current
			// server month is used instead.
			result = BMonth.make(MaintenanceSchedulerUtils.getFirstInSet(monthSet));
		}
		catch(IllegalArgumentException e) {
			// schedule is effectively unset so return current month
			result = getServerTime().getMonth();
		}
		return result;
	}

	public int getDay() {
		int result;
		try {
			// The first member of the day set is used, falling back to today's day when the set is
			// empty.
			result = MaintenanceSchedulerUtils.getFirstInSet(getDaySchedule().getSet());
		} catch(IllegalArgumentException e) {
			// non fatal. Schedule is unset so return current server day.
			result = getServerTime().getDay(); 
		}
		return result;
	}

	/**
	 * encodes schedule
	 * @param out
	 * @throws IOException
	 */
	@Override
	public void encode(DataOutput out) throws IOException {
		// The whole schedule is written as one UTF string produced by the Gson representation.
		// writeUTF limits the encoded form to 65535 bytes.
		out.writeUTF(encodeToString());		
	}
  
	
	@Override
	public BObject decode(DataInput in) throws IOException {
		return decodeFromString(in.readUTF());
	}
	
	public String encodeToString() throws IOException {
		return GsonStringRepresentation.serialize(this);
	}
	
	@Override
	public BSchedule decodeFromString(String s) {
		// Decoding returns a new instance of this class and leaves this one unchanged.
		return GsonStringRepresentation.deserialize(s, this.getClass());
	}
	
	public void updateTimes(BRelTime reminder, BTime start, BRelTime length, boolean isAutomatic)
	{
		try{
			BTime finish;
			
			System.out.println("updateTimes().reminder = " + reminder);
			System.out.println("updateTimes().start = " + start);
			System.out.println("updateTimes().length = " + length);      

			// A zero length makes finish equal to start.
			if(length.getMillis() != 0)
				finish = start.add(length);
			else
				finish = BTime.make(start.getHour(), start.getMinute(),start.getSecond(),start.getMillisecond());

			System.out.println("updateTimes().finish = " + finish);      
			
			setReminder(reminder);
			System.out.println("updateTimes().reminder (after set) = " + getReminder());      

			EnvironetLogging.coreTrace(this, "Start=" + start.toString(null) + "  reminder=" + reminder.toString(null));
			EnvironetLogging.coreTrace(this, "  newstart=" + (start.add(reminder).toString(null)));
			// The start is stored unshifted; the reminder is applied when the ticket is computed.
			// Finish is also computed from the unshifted start.
			getTimeSchedule().setStart(start);
			getTimeSchedule().setFinish(finish);
			setLength(length);
			setAutomaticMode(isAutomatic);

		} catch (Exception e)
		{
			// Any failure is only logged, so the fields set before the failure stay changed.
			EnvironetLogging.coreError(this, e.getLocalizedMessage());
		}
	}

	public BAbsTime getDateTime()
	{
		return BAbsTime.make(getYearSchedule().getYear(),
		getMonth(),
		getDay(),
		getTimeSchedule().getStart().getHour(), //hour
		getTimeSchedule().getStart().getMinute(), 
		getTimeSchedule().getStart().getSecond(), 
		getTimeSchedule().getStart().getMillisecond(), 
		getTimeZone());
	}
}
