/*
 * Active state of a task: only finish acts, moving the task to Complete, recording its actual end,
 * reactivating devices, copying intent and sending a notification. Every other transition is
 * passed to logBadTransition and leaves the task unchanged.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;

public class Active
      implements TaskState
{
   @Override
   public void ready(BTask task) {
      StateHelpers.logBadTransition(this, "ready");
   }

   @Override
   public void begin(BTask task) {
      StateHelpers.logBadTransition(this, "begin");
   }

   @Override
   public void finish(BTask task) {
      Complete complete = new Complete();
      StateHelpers.logTransition(this, complete);

      task.setState(complete);
      task.setActualEnd();
      task.activateDevices();
      task.copyIntent();
      task.sendNotification();
   }

   @Override
   public void close(BTask task) {
      StateHelpers.logBadTransition(this, "close");
   }

   @Override
   public String getStateString()
         {return TaskState.ACTIVE_STRING;}
}
