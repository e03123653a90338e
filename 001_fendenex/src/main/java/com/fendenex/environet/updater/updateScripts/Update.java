package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.updater.StationUpdaterUtils;

/**
 * Abstract base class for version update scripts.
 *
 * <p>Each Update subclass represents a single version's upgrade path:
 * <ul>
 *   <li>getVersionDocumentation() - describes what this update does</li>
 *   <li>confirmRunUpdate() - check if update should proceed (optional)</li>
 *   <li>runUpdateForEnvironet() - perform the actual update work</li>
 * </ul>
 *
 */
public abstract class Update
{

  /**
   * Returns documentation describing this update's changes.
   *
   * @return the update documentation
   */
  public abstract String getVersionDocumentation();

  /**
   * Performs the update work for Environet.
   */
  public void runUpdateForEnvironet()
  {
    // The default does no station work and only logs, so a subclass overriding only the
    // documentation leaves the station unchanged.
    StationUpdaterUtils.writeToLogFile("No updates required on Environet");
  }

  /**
   * Determines whether the update should run based on current state.
   *
   * @return true to run update, false to skip
   */
  public boolean confirmRunUpdate()
  {
    // Returning true means every update runs unless a subclass overrides this check.
    return true;
  }
}
