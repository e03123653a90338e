package com.fendenex.environet.updater;

import com.fendenex.environet.BVersion;
import com.fendenex.environet.updater.updateScripts.Update;
import com.fendenex.environet.updater.updateScripts.Update_1_1_0;
import com.fendenex.environet.updater.updateScripts.Update_1_2_0;
import com.fendenex.environet.updater.updateScripts.Update_1_3_0;
import com.fendenex.environet.updater.updateScripts.Update_1_4_0;
import com.fendenex.environet.updater.updateScripts.Update_1_4_1;
import com.fendenex.environet.updater.updateScripts.Update_1_4_4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the station update scripts against the running station, in version order: each one's
 * documentation is written to StationUpdater.log, and it is run when it confirms that it should be;
 * the first script that fails stops the run.
 */
public class StationUpdater
{
  /** The scripts, each named Update_major_minor_patch after its version. */
  private static final List<Class<? extends Update>> UPDATES = List.of(
    Update_1_1_0.class, Update_1_2_0.class, Update_1_3_0.class,
    Update_1_4_0.class, Update_1_4_1.class, Update_1_4_4.class);

  public static void runUpdates()
  {
    runUpdates(UPDATES);
  }

  static void runUpdates(List<Class<? extends Update>> updates)
  {
    List<Class<? extends Update>> ordered = new ArrayList<>(updates);
    // Sorted by the version parsed from each class name, so the order of UPDATES or of a caller's
    // list does not matter.
    ordered.sort(Comparator.comparing(StationUpdater::getVersion));
    for (Class<? extends Update> updateClass : ordered)
    {
      String version = getVersion(updateClass).getVersion();
      try
      {
        // Each script needs an accessible no-argument constructor. Without one, the exception
        // lands in the catch and stops the run.
        Update update = updateClass.getDeclaredConstructor().newInstance();
        // The documentation is logged whether or not the update is then confirmed.
        StationUpdaterUtils.writeToLogFile(update.getVersionDocumentation());
        if (update.confirmRunUpdate())
        {
          update.runUpdateForEnvironet();
        }
        else
        {
          StationUpdaterUtils.writeToLogFile("Update for version " + version + " not confirmed, skipped.");
        }
      }
      catch (Exception e)
      {
        StationUpdaterUtils.writeToLogFile("Update for version " + version + " failed, no later updates run: " + e);
        // Returning here means no later version runs in this pass after one has failed.
        return;
      }
    }
  }

  /** The version in the class name, e.g. 1.4.4 for Update_1_4_4. */
  static BVersion getVersion(Class<? extends Update> updateClass)
  {
    // The simple name must start with Update_. This also runs inside the sort, outside the try, so
    // a bad name throws straight out of runUpdates.
    return new BVersion(updateClass.getSimpleName().substring("Update_".length()).replace('_', '.'));
  }
}
