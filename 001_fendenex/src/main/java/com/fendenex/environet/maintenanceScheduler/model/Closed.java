package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.maintenanceScheduler.BTask;

/**
 * Terminal state: all four transitions are passed to logBadTransition, so a closed task never
 * changes state again.
 */
public class Closed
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
      StateHelpers.logBadTransition(this, "close");
   }

   @Override
   public String getStateString()
         {return TaskState.CLOSED_STRING;}
}
