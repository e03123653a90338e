/*
 * Appends a line of text to a log, either a station BDataFile or a plain java.io.File, optionally
 * prefixed with the current time. Neither overload throws: I/O failures are reported through
 * EnvironetLogging. The BDataFile overload rewrites the whole file, while the File overload
 * appends to it.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.BDataFile;

public class LogFileUtils {

   /**
    * One shared format instance is used by every timestamped call.
    */
   private static final SimpleDateFormat logFileDateFormat = Environet.formatYMDS;

   public static void writeMessageToLogFile(BDataFile logFile, String message, boolean addDate) {

      if (addDate) {
         message = getFormattedLogMessage(message);
      }

      try {

         // The whole current contents are read as bytes and decoded with the platform default
         // charset. A newline is then put before the message, so an empty file ends up starting
         // with a blank line.
         String logFileContents = new String(logFile.read());
         logFileContents = logFileContents + "\n" + message;

         // The full contents replace those of logFile.
         logFile.write(logFileContents.getBytes());

      } catch (IOException ioe) {
         EnvironetLogging.coreError(null, "IOException writing to log file.  " + ioe.getMessage());
      }

   }

   public static void writeMessageToLogFile(File logFile, String message, boolean addDate) {

      // Nothing is written, and no file is created, unless the file already exists and is
      // writable.
      if (logFile.exists() && logFile.canWrite()) {

         try {

            // Write message to log file
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));

            if (addDate) {
               message = getFormattedLogMessage(message);
            }

            // println ends the message with a line separator, whereas the BDataFile overload puts
            // the newline before it.
            out.println(message);
            // Closing flushes the BufferedWriter; without it the message may never reach disk.
            out.close();

         } catch (IOException ioe) {
            EnvironetLogging.coreWarning(null, "IOException writing message to log.");
         }

      } else {
         EnvironetLogging.coreWarning(null, "Cannot find log file, log file does not exist or log file is not writable.  Log file: " + logFile.getPath());
      }

   }

   /**
    * Result is the formatted current time, one space, then the message.
    */
   private static String getFormattedLogMessage(String message) {

      // Get date string and formatted log message
      Date rightNow = new Date();
      String dateStr = logFileDateFormat.format(rightNow);

      return dateStr + " " + message;

   }

}
