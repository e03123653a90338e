package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.EnvironetLogging;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFolder;

/**
 * Folder holding maintenance schedules; it fills in schedule names and sources as they are added
 * and records the station time zone.
 */
public class BMaintenanceFolder extends BFolder {

  //region Property "timeZone"

  /**
   * Slot for the {@code timeZone} property.
   * @see #getTimeZone
   * @see #setTimeZone
   */
  public static final Property timeZone = newProperty(Flags.READONLY, BTimeZone.NULL, null);

  /**
   * Get the {@code timeZone} property.
   * @see #timeZone
   */
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }

  /**
   * Set the {@code timeZone} property.
   * @see #timeZone
   */
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  //endregion Property "timeZone"

  //region Action "updateTimeZone"

  /**
   * Slot for the {@code updateTimeZone} action.
   * @see #updateTimeZone()
   */
  public static final Action updateTimeZone = newAction(0, null);

  /**
   * Invoke the {@code updateTimeZone} action.
   * @see #updateTimeZone
   */
  public void updateTimeZone() { invoke(updateTimeZone, null, null); }

  //endregion Action "updateTimeZone"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMaintenanceFolder.class);

  //endregion Type

  //Make sure that any newly added schedules have their scheduleName set to their display name
  //when it is empty, and their sourceOrd set to their slot path
  @Override
  public void added(Property prop, Context cx) {
    // Runs for every added slot; only BSchedule children are adjusted.
    BValue value = get(prop);
    if (value instanceof BSchedule) {
      BSchedule schedule = (BSchedule)value;
      // A name already set is kept; only a null or empty name is replaced by the display name.
      if (schedule.getScheduleName() == null || schedule.getScheduleName().length() == 0) {
        schedule.setScheduleName(schedule.getDisplayName(null));
      }
      // sourceOrd is overwritten with the slot path whenever one exists, even if it was already
      // set.
      if (schedule.getSlotPathOrd() != null && schedule.getSlotPathOrd().toString().length() > 0) {
        schedule.setSourceOrd(schedule.getSlotPathOrd().toString());
      }
    }
  }
  @Override
  public void started() throws Exception {
    // Refreshes the time zone on every start, so the read-only property follows the station's
    // current zone.
    doUpdateTimeZone();
  }


  public BIcon getIcon()
  {
    return BIcon.std("wrench.png");
  }

  public void doUpdateTimeZone() {
    // Takes the zone of the current time, i.e. the station default zone at the moment of the call.
    BTimeZone v = BAbsTime.make().getTimeZone();
    EnvironetLogging.coreMessage(this, "Setting Maintenance time zone to: " + v);

    setTimeZone(v);
  }

}
