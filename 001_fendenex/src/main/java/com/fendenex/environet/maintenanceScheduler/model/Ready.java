/*
 * Ready state: only begin acts, setting the task to Active and recording its actual start before
 * autoFinish runs, then deactivating devices and sending a notification. Other transitions are
 * passed to logBadTransition.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;

public class Ready
      implements TaskState
{
   @Override
   public void ready(BTask task) {
      StateHelpers.logBadTransition(this, "ready");
   }

   @Override
   public void begin(BTask task) {
      Active active = new Active();
      StateHelpers.logTransition(this, active);

      task.setState(active);
      task.setActualStart();

      task.autoFinish();

      task.deactivateDevices();
      task.sendNotification();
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
         {return TaskState.READY_STRING;}
}
