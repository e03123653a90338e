package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.maintenanceScheduler.model.Active;
import com.fendenex.environet.maintenanceScheduler.model.Closed;
import com.fendenex.environet.maintenanceScheduler.model.Complete;
import com.fendenex.environet.maintenanceScheduler.model.Pending;
import com.fendenex.environet.maintenanceScheduler.model.Ready;
import com.fendenex.environet.maintenanceScheduler.model.TaskState;
import com.fendenex.environet.util.GsonStringRepresentation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@SuppressWarnings("WeakerAccess")
public class BTaskValue
  extends BStruct
  implements BIEncodable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Property "taskStateString"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>taskStateString</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getTaskStateString
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setTaskStateString
   */
  public static final Property taskStateString = newProperty(1, "Pending",null);

  /**
   * Get the <code>taskStateString</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#taskStateString
   */
  public String getTaskStateString() {
    // The stored string is pushed back through the setter so the cached state object is rebuilt to
    // match it; an unknown string leaves the cached state as it was and rewrites the slot from
    // that state.
    String tmp = getString(taskStateString);
    setTaskStateString(tmp);
    // The value returned comes from the state object, not from the raw slot, so it can differ from
    // what was stored when the stored text was not a known state name.
    return getStateString();
  }
  /**
   * Get the <code>taskStateString</code> property as a task status.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#taskStateString
   */
  public MaintenanceEventDto.State getTaskStatus() {
    // The same resync as in getTaskStateString runs here, so reading the status may also write the
    // slot.
    String tmp = getString(taskStateString);

    setTaskStateString(tmp);
    // The lookup uses the state's own string, so the enum constant must match one of the five
    // state names for a non-null result.
    return CommonUtils.enumLookup(getStateString(), MaintenanceEventDto.State.class);
  }

  /**
   * Set the <code>taskStateString</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#taskStateString
   */
  public void setTaskStateString(String v) {
    // A state object is replaced only when its class differs, so repeated sets of the same name
    // keep the existing instance.
    if ("Pending".equals(v)) {
      if (!(state instanceof Pending)) setState(new Pending());
    } else if ("Ready".equals(v)) {
      if (!(state instanceof Ready)) setState(new Ready());
    } else if ("Active".equals(v)) {
      if (!(state instanceof Active)) setState(new Active());
    } else if ("Complete".equals(v)) {
      if (!(state instanceof Complete)) setState(new Complete());
    } else if ("Closed".equals(v)) {
      if (!(state instanceof Closed)) setState(new Closed());
    } else {
      // On an unknown name nothing changes except the log entry; the slot is then overwritten
      // below with the current state's string.
      EnvironetLogging.coreError(this, "setTaskStateString: could not decode string "+v);
    }

    // This write always runs, so after any call the slot holds the name of the state object,
    // whatever text was passed in.
    setString(taskStateString, getState().getStateString(), null);
  }
  ////////////////////////////////////////////////////////////////
// Property "uuid"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>uuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getUuid
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setUuid
   */
  public static final Property uuid = newProperty(0, "",null);
  
  /**
   * Get the <code>uuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#uuid
   */
  public String getUuid() { return getString(uuid); }
  
  /**
   * Set the <code>uuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#uuid
   */
  public void setUuid(String v) { setString(uuid, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "scheduleUuid"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>scheduleUuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getScheduleUuid
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setScheduleUuid
   */
  public static final Property scheduleUuid = newProperty(0, "",null);
  
  /**
   * Get the <code>scheduleUuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduleUuid
   */
  public String getScheduleUuid() { return getString(scheduleUuid); }
  
  /**
   * Set the <code>scheduleUuid</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduleUuid
   */
  public void setScheduleUuid(String v) { setString(scheduleUuid, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "taskName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>taskName</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getTaskName
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setTaskName
   */
  public static final Property taskName = newProperty(0, "",null);
  
  /**
   * Get the <code>taskName</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#taskName
   */
  public String getTaskName() { return getString(taskName); }
  
  /**
   * Set the <code>taskName</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#taskName
   */
  public void setTaskName(String v) { setString(taskName, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "scheduledStart"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>scheduledStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getScheduledStart
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setScheduledStart
   */
  public static final Property scheduledStart = newProperty(0, BAbsTime.NULL,null);
  
  /**
   * Get the <code>scheduledStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduledStart
   */
  public BAbsTime getScheduledStart() { return (BAbsTime)get(scheduledStart); }
  
  /**
   * Set the <code>scheduledStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduledStart
   */
  public void setScheduledStart(BAbsTime v) { set(scheduledStart, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "scheduledEnd"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>scheduledEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getScheduledEnd
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setScheduledEnd
   */
  public static final Property scheduledEnd = newProperty(0, BAbsTime.NULL,null);
  
  /**
   * Get the <code>scheduledEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduledEnd
   */
  public BAbsTime getScheduledEnd() { return (BAbsTime)get(scheduledEnd); }
  
  /**
   * Set the <code>scheduledEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduledEnd
   */
  public void setScheduledEnd(BAbsTime v) { set(scheduledEnd, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "actualStart"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>actualStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getActualStart
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setActualStart
   */
  public static final Property actualStart = newProperty(0, BAbsTime.NULL,null);
  
  /**
   * Get the <code>actualStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#actualStart
   */
  public BAbsTime getActualStart() { return (BAbsTime)get(actualStart); }
  
  /**
   * Set the <code>actualStart</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#actualStart
   */
  public void setActualStart(BAbsTime v) { set(actualStart, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "actualEnd"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>actualEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getActualEnd
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setActualEnd
   */
  public static final Property actualEnd = newProperty(0, BAbsTime.NULL,null);
  
  /**
   * Get the <code>actualEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#actualEnd
   */
  public BAbsTime getActualEnd() { return (BAbsTime)get(actualEnd); }
  
  /**
   * Set the <code>actualEnd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#actualEnd
   */
  public void setActualEnd(BAbsTime v) { set(actualEnd, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "notes"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>notes</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getNotes
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setNotes
   */
  public static final Property notes = newProperty(0, "",null);
  
  /**
   * Get the <code>notes</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#notes
   */
  public String getNotes() { return getString(notes); }
  
  /**
   * Set the <code>notes</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#notes
   */
  public void setNotes(String v) { setString(notes, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "automaticMode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>automaticMode</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getAutomaticMode
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setAutomaticMode
   */
  public static final Property automaticMode = newProperty(0, true,null);
  
  /**
   * Get the <code>automaticMode</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#automaticMode
   */
  public boolean getAutomaticMode() { return getBoolean(automaticMode); }
  
  /**
   * Set the <code>automaticMode</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#automaticMode
   */
  public void setAutomaticMode(boolean v) { setBoolean(automaticMode, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "intent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>intent</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getIntent
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setIntent
   */
  public static final Property intent = newProperty(0, new BInstructions(),null);
  
  /**
   * Get the <code>intent</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#intent
   */
  public BInstructions getIntent() { return (BInstructions)get(intent); }
  
  /**
   * Set the <code>intent</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#intent
   */
  public void setIntent(BInstructions v) { set(intent, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "performed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>performed</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getPerformed
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setPerformed
   */
  public static final Property performed = newProperty(0, new BInstructions(),null);
  
  /**
   * Get the <code>performed</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#performed
   */
  public BInstructions getPerformed() { return (BInstructions)get(performed); }
  
  /**
   * Set the <code>performed</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#performed
   */
  public void setPerformed(BInstructions v) { set(performed, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "scheduleOrd"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>scheduleOrd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getScheduleOrd
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setScheduleOrd
   */
  public static final Property scheduleOrd = newProperty(1, "",null);
  
  /**
   * Get the <code>scheduleOrd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduleOrd
   */
  public String getScheduleOrd() { return getString(scheduleOrd); }
  
  /**
   * Set the <code>scheduleOrd</code> property.
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#scheduleOrd
   */
  public void setScheduleOrd(String v) { setString(scheduleOrd, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "eventType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>eventType</code> property.
   * This property shall indicate the type of task
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#getEventType
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#setEventType
   */
  public static final Property eventType = newProperty(0, BEventType.unknown,null);
  
  /**
   * Get the <code>eventType</code> property.
   * This property shall indicate the type of task
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#eventType
   */
  public BEventType getEventType() { return (BEventType)get(eventType); }
  
  /**
   * Set the <code>eventType</code> property.
   * This property shall indicate the type of task
   * @see com.fendenex.environet.maintenanceScheduler.BTaskValue#eventType
   */
  public void setEventType(BEventType v) { set(eventType, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type registration for this struct; it must stay after all property declarations in the
   * generated block.
   */
  public static final Type TYPE = Sys.loadType(BTaskValue.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public boolean isComplete() {
      // Each isX check goes through getState, so with no cached state the answer comes from the
      // stored string, with an unknown string counting as Pending.
      return getState() instanceof Complete;
  }

  public boolean isClosed() {
      return getState() instanceof Closed;
  }

  public boolean isPending() {
      return getState() instanceof Pending;
  }

  public boolean isActive() {
      return getState() instanceof Active;
  }

  /**
   * Updates the cached state and the slot together, so the two never disagree after this call. A
   * null state fails on getStateString before anything is stored in the slot.
   */
  public void setState(TaskState state) {
    this.state = state;
    super.setString(taskStateString, state.getStateString(), null);
  }

  /**
   * Cached state object; it starts null on a fresh or decoded instance and is only filled by
   * setState, so until then getState builds a throwaway state from the slot on every call.
   */
  private TaskState state;
  public boolean isReady() {
    return getState() instanceof Ready;
  }
  /**
   * Private reader that always reflects the state object rather than the raw slot text.
   */
  private String getStateString() {
    return getState().getStateString();
  }
  /**
   * The transition methods hand the owning task to the state object. When no state is cached, the
   * call goes to a new temporary object that is not stored here.
   */
  public void ready(BTask task) {
    getState().ready(task);
  }

  public void begin(BTask task) {
    getState().begin(task);
  }

  public void finish(BTask task) {
    getState().finish(task);
  }

  public void close(BTask task) {
    getState().close(task);
  }

  /**
   * Builds a new instance from its JSON text. No cached state is set, so state is derived from the
   * taskStateString slot.
   */
  public static BTaskValue staticDecodeFromString(String s) {
    return GsonStringRepresentation.deserializeBStruct(s, BTaskValue.class);
  }

  /**
   * Written as a single writeUTF string, which caps the encoded JSON at 65535 bytes in modified
   * UTF-8.
   */
  public void encode(DataOutput out) throws IOException {
    out.writeUTF(encodeToString());
  }

  /**
   * Reads back exactly one UTF string written by encode and returns a new object; this instance is
   * not modified.
   */
  public BObject decode(DataInput in) throws IOException {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString() {
    return GsonStringRepresentation.serialize(this);
  }

  @Override
  public BTaskValue decodeFromString(String s) {
    // Uses the runtime class, so a subclass decodes to its own type.
    return GsonStringRepresentation.deserializeBStruct(s, this.getClass());
  }

  /**
   * Copies into the existing intent struct rather than replacing the slot value.
   */
  void copyIntent(BInstructions instructions) {
    getIntent().copyFrom(instructions);
  }

  void copyPerformed(BInstructions instructions) {
    getPerformed().copyFrom(instructions);
  }

  /**
   * Follows the fixed order Pending, Ready, Active, Complete, Closed. It reads the state through
   * getState, so an uncached task uses the state derived from its slot.
   * Closed has no successor and yields null.
   */
  public String getNextTaskStateString() {
    String taskStateStr=null;
    TaskState state = getState();

    if(state==null){
      taskStateStr =(new Pending()).getStateString();
    }else if (state instanceof Pending){
      taskStateStr=(new Ready()).getStateString();
    }else if (state instanceof Ready){
      taskStateStr=(new Active()).getStateString();
    }else if (state instanceof Active){
      taskStateStr=(new Complete()).getStateString();
    }else if (state instanceof Complete){
      taskStateStr=(new Closed()).getStateString();
    }else if (state instanceof Closed){
      taskStateStr=null;
    }

    return taskStateStr;

  }

  /**
   * Never returns null. An unknown or empty stored string is logged and treated as Pending, but
   * the result is not cached, so every call logs again.
   */
  private TaskState getState() {
    TaskState result;

    if (state != null) {
      result = state;
    } else {
      String v = getString(taskStateString);
      if ("Pending".equals(v)) {
        result =  new Pending();
      } else if ("Ready".equals(v)) {
        result =  new Ready();
      } else if ("Active".equals(v)) {
        result =  new Active();
      } else if ("Complete".equals(v)) {
        result =  new Complete();
      } else if ("Closed".equals(v)) {
        result =  new Closed();
      } else {
        EnvironetLogging.coreError(this, "setTaskStateString: could not decode string " + v);
        result =  new Pending();
      }
    }

    return result;
  }
}
