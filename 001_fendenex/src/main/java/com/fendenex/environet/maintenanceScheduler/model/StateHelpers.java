/*
 * Shared logging for state changes; rejected transitions have a hook that takes the state and the
 * name of the transition.
 */
package com.fendenex.environet.maintenanceScheduler.model;

import com.fendenex.environet.EnvironetLogging;

public class StateHelpers {
   public static <T extends TaskState> void logBadTransition(T task, String messagePrefix)
   {
      // bad state transitions are currently not logged
   }

   public static void logTransition(TaskState from, TaskState to) {
      // Logs against the source state, for example "Ready -> Active".
      EnvironetLogging.coreTrace(from, from.getClass().getSimpleName() + " -> " + to.getClass().getSimpleName());
   }

}
