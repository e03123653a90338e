/*
 * Pending state: only ready acts, copying intent and performed values before the task becomes
 * Ready.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;

/* Description: transition from Pending to Ready, beginning at once in automatic mode
*/
public class Pending
      implements TaskState
{
   @Override
   public void ready(BTask task) {
      Ready ready = new Ready();
      StateHelpers.logTransition(this, ready);

      task.copyIntent();
      task.copyPerformed();
      task.setState(ready);
      // Manual mode notifies at Ready. Automatic mode calls begin on the new Ready, so the task
      // ends up Active and that begin sends the notification instead.
      if (!task.isAutomaticMode()) {
         task.sendNotification();
      } else {
         ready.begin(task);
      }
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
      StateHelpers.logBadTransition(this, "close");
   }

   @Override
   public String getStateString()
         {return TaskState.PENDING_STRING;}
}
