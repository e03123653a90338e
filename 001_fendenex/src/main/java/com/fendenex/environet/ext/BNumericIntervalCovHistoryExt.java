/*
 * Numeric point extension that keeps the inherited numeric change-of-value history and adds a
 * fixed-interval sample. Activation writes a record right away when it comes within five seconds
 * of start-up. It then schedules a periodic ticket that starts at the first interval boundary
 * after now. Each tick fires the hidden intervalElapsed action, whose handler writes the point's
 * current value. cancelTimer clears the ticket before every reschedule and on deactivation and
 * stop. Enabling while running fixes a zero interval or capacity and may rename the history from
 * the StatExt UUID.
 */
package com.fendenex.environet.ext;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.util.PointUtils;

import java.io.IOException;

import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.ext.BNumericCovHistoryExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Historizer extension on numeric points that historizes changes and interval values.
 */
public class BNumericIntervalCovHistoryExt extends BNumericCovHistoryExt {

/*
   * Default value for the historyName property:
   * the device's display name followed by the point's display name.
*/
  private static final String DEVICE_BASE = "parent.parent.parent.displayName";
  private static final String POINT_BASE = "parent.displayName";

  private static final String FORMAT_CHAR = "%";
  private static final String DEVICE_PATH = FORMAT_CHAR + DEVICE_BASE + FORMAT_CHAR;
  private static final String POINT_PATH = FORMAT_CHAR + POINT_BASE + FORMAT_CHAR;

  /**
   * Builds "%parent.parent.parent.displayName% %parent.displayName%"; BFormat substitutes each
   * %...% path.
   */
  private static final String DEFAULT_HISTORY_NAME = DEVICE_PATH + " " + POINT_PATH;

  /*- historyName property -*/
  public static final Property historyName = newProperty(0, BFormat.make(DEFAULT_HISTORY_NAME), null);

  public BFormat getHistoryName() {
    return (BFormat)get(historyName);
  }

  public void setHistoryName(BFormat v) {
    set(historyName, v, null);
  }

  /*- change tolerance -*/
  public static final Property changeTolerance = newProperty(0, Double.POSITIVE_INFINITY, null);

  /**
   * Defaults to positive infinity; no finite difference between two values can exceed it.
   */
  public double getChangeTolerance() {
    return getDouble(changeTolerance);
  }

  public void setChangeTolerance(double v) {
    setDouble(changeTolerance, v, null);
  }

  /*- forceInterval property -*/
  public static final Property forceInterval = newProperty(0, BRelTime.makeMinutes(15), null);

  /**
   * Defaults to 15 minutes with no lower-bound facet. A zero or negative value disables interval
   * sampling until validateHistoryConfig or an edit replaces it.
   */
  public BRelTime getForceInterval() {
    return (BRelTime)get(forceInterval);
  }

  public void setForceInterval(BRelTime v) {
    set(forceInterval, v, null);
  }

  /*- history config -- overrides the defaults with our own -*/
  public static final Property historyConfig = newProperty(0, new BEnvironetHistoryConfig(), null);

  /**
   * The slot defaults to a BEnvironetHistoryConfig, so a new extension starts with a 40,000-record
   * capacity; setHistoryConfig accepts any BHistoryConfig.
   */
  public BHistoryConfig getHistoryConfig() {
    return (BHistoryConfig)get(historyConfig);
  }

  public void setHistoryConfig(BHistoryConfig v) {
    set(historyConfig, v, null);
  }


  /**
   * Hidden action that the periodic ticket invokes; doIntervalElapsed is its handler.
   */
  public static final Action intervalElapsed = newAction(Flags.HIDDEN, null);


//////////////////////////////////////////////////////////////////////////
// Timer
//////////////////////////////////////////////////////////////////////////

  public void intervalElapsed() { invoke(intervalElapsed, null, null); }

//////////////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericIntervalCovHistoryExt.class);

  /**
   * The one periodic timer, or null when none is scheduled.
   */
  private Clock.Ticket ticket;

//////////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////////

  /**
   * Only activates when the extension is attached to a parent point.
   */
  public void doActivate()
  {
    // Skips superclass activation when there is no parent point to sample.
    if (getParentPoint() != null)
      super.doActivate();
  }

  /**
   * @see javax.baja.history.ext.BHistoryExt#activated
   */
  public void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
      throws IOException
  {
    super.activated(startTime, currentTime, value);

    String s = getSlotPath() + ": activated (start=" + startTime.toString(BHistoryRecord.TIMESTAMP_FACETS) + ", current=" +
        currentTime.toString(BHistoryRecord.TIMESTAMP_FACETS) + ")";
    EnvironetLogging.coreTrace(this, s);

    // note: startTime is set when the value is activated -- if it is
    // only several seconds ago, then this is just a normal activation.
    // note: we need a buffer since the history could be activated at RUNNING
    // timestamp, but has not been started yet when this routine is executed
    if (startTime.getMillis() + 5000L > currentTime.getMillis())
      writeRecord(currentTime, value);

    // Scheduling runs whether or not a record was written above. With start 09:00:00 and current
    // 09:00:04, 09:00:05 > 09:00:04, so a record is written; with current 09:00:06 no record is
    // written.
    scheduleCollection(currentTime);
  }

  /**
   * @see javax.baja.history.ext.BHistoryExt#deactivated
   */
  public void deactivated(BAbsTime currentTime, BStatusValue value)
      throws IOException
  {
    super.deactivated(currentTime, value);

    // No interval samples while inactive; the next activation schedules again.
    cancelTimer();
  }

//////////////////////////////////////////////////////////////////////////
//  schedule processing
//////////////////////////////////////////////////////////////////////////

  private void scheduleCollection(BAbsTime from) {

    // Clears any earlier ticket so only one timer drives sampling.
    cancelTimer();

    BRelTime interval = getForceInterval();
    // Non-positive intervals schedule nothing, which also stops the stepping loops below from
    // running forever.
    if(!isValidInterval(interval))
      return;


    BAbsTime start;
    // Step from the active period's start to the first boundary strictly after from. With start
    // 06:00, interval 10 min and from 06:25, the steps run 06:10, 06:20, 06:30, so start = 06:30;
    // a boundary equal to from is skipped.
    if (getActivePeriod().isActive(from)) {
      BAbsTime active = getActivePeriod().getActiveStart(from);
      for (start = active; !start.isAfter(from); start = start.add(interval)) {
        // Do nothing
      }
    }
    else {
      BAbsTime next = getActivePeriod().getNextActive(from);
      // With no active period ahead, the grid is anchored at midnight of from's day. For example,
      // an interval of 1 h and from 13:40 gives 14:00.
      if (next == null) {
        BAbsTime midnight = BAbsTime.make(from, BTime.make(0,0,0,0));
        for (start = midnight; !start.isAfter(from); start = start.add(interval)) {
          // Do nothing
        }
      }
      else {
        // The next active period starts later, so sampling begins exactly at its start.
        start = next;
      }
    }

    String s = "Collection scheduled. (start=" + start.toString(BHistoryRecord.TIMESTAMP_FACETS) + ", interval=" +
        getForceInterval().toString(BHistoryRecord.TIMESTAMP_FACETS) + ")";
    EnvironetLogging.coreTrace(this, s);

    // Outside the running state nothing is scheduled and ticket stays null.
    if (isRunning()) {
      ticket = Clock.schedulePeriodically(this, start, interval, intervalElapsed, null);
    }
  }

  /**
   * @see javax.baja.history.ext.BHistoryExt#clockChanged
   */
  @Override
  public void clockChanged(BRelTime shift) throws Exception {

    super.clockChanged(shift);
    // After a clock shift, recompute the boundaries from the new time while active.
    if (this.getActive()) {
      scheduleCollection(BAbsTime.make());
    }
  }


  private boolean isValidInterval(BRelTime interval)
  {
    return interval.getMillis() > 0L;
  }


//////////////////////////////////////////////////////////////////////////
// Recording
//////////////////////////////////////////////////////////////////////////

  public void doIntervalElapsed()
  {
    // Only IOException from writing is caught and dropped; a runtime failure, such as a missing
    // parent point, propagates out of the action handler.
    try
    {
      BAbsTime current = BAbsTime.make();
      BStatusValue out = getParentPoint().getStatusValue();

      writeRecord(current, out);
    }
    catch (IOException e) 
    {
    }
  }

  /**
   * @see javax.baja.sys.BComponent#stopped
   */
  public void stopped()
      throws Exception
  {
    super.stopped();
    // Stopping also removes the timer, apart from deactivation.
    cancelTimer();
  }

//////////////////////////////////////////////////////////////////////////
// Property Change
//////////////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.history.ext.BNumericCovHistoryExt#changed
   */
  public void changed(Property p, Context cx)
  {
    // During decoding, or when not running, only the superclass handles the change.
    if (cx == Context.decoding)
    {
      super.changed(p, cx);
      return;
    }

    if (!isRunning())
    {
      super.changed(p, cx);
      return;
    }

    // A changed interval rebuilds the timer from now when active.
    if (p.equals(forceInterval))
    {
      super.changed(p, cx);

      if (this.getActive())
        scheduleCollection(BAbsTime.make());
    }
    else if(p.equals(enabled)) {
            /*
         * Enable property is getting set.  We want to do some housekeeping that can be done after history has started.
         * 1) Validate history config.
         * 2) Set the history's name to the Friendly Name if one exists.
         */
      validateHistoryConfig();
      setHistoryNameToValidName();
      // The superclass handles the enable change after validation and renaming.
      super.changed(p, cx);
    }
    else {
      super.changed(p, cx);
    }

  }

  /**
   * Replaces a non-positive interval with 15 minutes and a zero capacity with 40,000 records. The
   * forceInterval set re-enters changed() and reschedules if active.
   */
  private void validateHistoryConfig() {

    if (getForceInterval().getMillis() <= 0) {
      setForceInterval(BRelTime.makeMinutes(15));
    }
    if (getHistoryConfig().getCapacity().getMaxRecords() == 0) {
      getHistoryConfig().setCapacity(BCapacity.makeByRecordCount(40000));
    }
  }
  /**
   * A non-blank UUID turns the history name into the fixed string from PointUtils.getHistoryName;
   * otherwise the %path% format stays.
   */
  private void setHistoryNameToValidName() {
    BStatExt statExt = getStatExt();
    String uuid = statExt.getUuid();
    if (uuid != null && !uuid.trim().isEmpty()){
      String name = PointUtils.getHistoryName(uuid);
      this.setHistoryName(BFormat.make(name));
    }
  }
  private BStatExt getStatExt(){
    // The StatExt is read from the parent of this extension's parent, and is created there first
    // if absent.
    BComponent point = this.getParent().getParentComponent();
    if (point.get("StatExt") == null){
      addStatExt(point);
    }
    return (BStatExt)point.get("StatExt");
  }
  private void addStatExt(BComponent component){
    // Guards against adding a second StatExt; a new one is given a generated UUID before it is
    // attached.
    if (component.get("StatExt") == null) {
      BStatExt statExt =  new BStatExt();
      statExt.setUuid(CommonUtils.generateUUID());
      component.add("StatExt", statExt);
    }
  }
  /**
   * Safe to call repeatedly: it cancels and clears the ticket only when one exists.
   */
  private void cancelTimer()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
  }
}
