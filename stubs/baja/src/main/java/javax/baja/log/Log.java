// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log with a severity threshold (TRACE 0, MESSAGE 1, WARNING 2, ERROR 3; default
 * MESSAGE). Records go to java.util.logging under the same name.
 */
public class Log
{
  public static final int TRACE = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR = 3;
  public static final int NONE = 4;

  public static Log getLog(String name) { return logs.computeIfAbsent(name, Log::new); }

  protected Log(String name)
  {
    this.name = name;
    this.logger = Logger.getLogger(name);
  }

  public String getLogName() { return name; }

  public int getSeverity() { return severity; }

  public void setSeverity(int severity) { this.severity = severity; }

  public boolean isLoggable(int severity) { return severity >= this.severity; }

  public boolean isTraceOn() { return isLoggable(TRACE); }

  public void log(int severity, String msg, Throwable ex)
  {
    if (!isLoggable(severity)) return;
    Level l = severity >= ERROR ? Level.SEVERE : severity == WARNING ? Level.WARNING : severity == MESSAGE ? Level.INFO : Level.FINE;
    if (severity == TRACE && !logger.isLoggable(Level.FINE)) l = Level.INFO;
    logger.log(l, msg, ex);
  }

  public void trace(String msg) { log(TRACE, msg, null); }
  public void trace(String msg, Throwable ex) { log(TRACE, msg, ex); }
  public void message(String msg) { log(MESSAGE, msg, null); }
  public void message(String msg, Throwable ex) { log(MESSAGE, msg, ex); }
  public void warning(String msg) { log(WARNING, msg, null); }
  public void warning(String msg, Throwable ex) { log(WARNING, msg, ex); }
  public void error(String msg) { log(ERROR, msg, null); }
  public void error(String msg, Throwable ex) { log(ERROR, msg, ex); }

  private static final Map<String, Log> logs = new ConcurrentHashMap<>();

  private final String name;
  private final Logger logger;
  private volatile int severity = MESSAGE;
}
