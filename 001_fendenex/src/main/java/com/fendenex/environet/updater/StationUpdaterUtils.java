package com.fendenex.environet.updater;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.util.LogFileUtils;

import java.io.File;
import java.io.IOException;

import javax.baja.nre.util.SystemFiles;

/**
 * Helpers shared by the station update scripts: they log their steps to StationUpdater.log in
 * the logs directory under the Niagara home.
 */
public class StationUpdaterUtils
{
  /**
   * Computed once, when the class loads, from the Niagara home.
   */
  public static final String LOG_FILE_PATH = SystemFiles.getNiagaraHomeDirectory().getAbsolutePath() + File.separator + "logs";

  private static final String LOG_FILE_NAME = "StationUpdater.log";

  /**
   * Adds the message, with the current date and time in front, as a line of StationUpdater.log,
   * creating the log directory and file when they do not exist yet.
   */
  public static void writeToLogFile(String message)
  {
    File logFile = new File(LOG_FILE_PATH, LOG_FILE_NAME);
    try
    {
      logFile.getParentFile().mkdirs();
      // createNewFile does nothing when the file already exists, so the file is only created on
      // first use.
      logFile.createNewFile();
    }
    catch (IOException ioe)
    {
      EnvironetLogging.coreWarning(null, "IOException creating log file " + logFile.getPath() + ".  " + ioe.getMessage());
    }

    // The write is still attempted when creating the directory or file failed above.
    LogFileUtils.writeMessageToLogFile(logFile, message, true);
  }
}
