/*
 * Contract for the task state objects: each state implements all four transitions, acting on its
 * one valid transition and passing the others to logBadTransition.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;

public
interface TaskState
{
   /**
    * These plain names match the simple class names of the states.
    */
   public final static String PENDING = "Pending";
   public final static String READY = "Ready";
   public final static String ACTIVE = "Active";
   public final static String COMPLETE = "Complete";
   public final static String CLOSED = "Closed";

   /**
    * Localized labels, looked up from the lexicon once when the interface is initialized;
    * getStateString returns these, not the plain names.
    */
   public final static String PENDING_STRING = MaintenanceSchedulerUtils.getLexText("schedule.state.Pending");
   public final static String READY_STRING = MaintenanceSchedulerUtils.getLexText("schedule.state.Ready");
   public final static String ACTIVE_STRING = MaintenanceSchedulerUtils.getLexText("schedule.state.Active");
   public final static String COMPLETE_STRING = MaintenanceSchedulerUtils.getLexText("schedule.state.Complete");
   public final static String CLOSED_STRING = MaintenanceSchedulerUtils.getLexText("schedule.state.Closed");


   public void ready(BTask task);
   public void begin(BTask task);
   public void finish(BTask task);
   public void close(BTask task);

   public String getStateString();
}
