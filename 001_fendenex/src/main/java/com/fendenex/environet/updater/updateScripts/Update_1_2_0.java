/*
 * Turns off write-on-start, write-on-up and write-on-enabled on every tuning policy found anywhere
 * in the station and logs each policy's slot path. runUpdateForEnvironet calls it as a single
 * step. The flags are written without being checked first, so a repeat run writes the same values
 * and logs every policy again.
 */
package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.updater.StationUpdaterUtils;

import javax.baja.collection.BITable;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

/**
 * ** Version 1.2.0 **
 * <ul>
 *    <li> Set tuning policies to not write on startup, up, or enabled. </li>
 * </ul>
 */
public class Update_1_2_0 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.2.0 **\n\n");
    documentation.append("Set tuning policies to not write on startup, up, or enabled. \n");
    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.2.0");

    updateTuningPolicies();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.2.0");
  }

  private void updateTuningPolicies()
  {
    // The BQL query runs from the station root and selects every component of type
    // driver:TuningPolicy, so policies under all driver networks match; if nothing matches, the
    // loop body never runs.
    String bqlQuery = "station:|slot:/|bql:select * from driver:TuningPolicy";
    BITable<BObject> queryResult = (BITable<BObject>) BOrd.make(bqlQuery).resolve(Sys.getStation()).get();
    Cursor cursor = queryResult.cursor();

    while (cursor.next()) {
      BTuningPolicy tuningPolicy = (BTuningPolicy) cursor.get();
      tuningPolicy.setWriteOnStart(false);
      tuningPolicy.setWriteOnUp(false);
      tuningPolicy.setWriteOnEnabled(false);

      StationUpdaterUtils.writeToLogFile("Updated tuning policy at: " + tuningPolicy.getSlotPathOrd());
    }
  }
}
