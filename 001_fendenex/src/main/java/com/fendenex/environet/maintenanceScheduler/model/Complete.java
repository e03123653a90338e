/*
 * Complete state: only close acts, setting the task to Closed, sending a notification, storing the
 * task and then dissociating it. ready, begin and finish are passed to logBadTransition and leave
 * the task unchanged.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;

public class Complete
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
      StateHelpers.logBadTransition(this, "finish");
   }

   @Override
   public void close(BTask task) {
      Closed closed = new Closed();
      StateHelpers.logTransition(this, closed);

      task.setState(new Closed());
      task.sendNotification();
      task.store();
      task.dissociate();
   }

   @Override
   public String getStateString()
         {return TaskState.COMPLETE_STRING;}
}
