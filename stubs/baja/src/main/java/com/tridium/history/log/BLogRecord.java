// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.history.log;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Record of the log history: one log message. */
public class BLogRecord
  extends BHistoryRecord
{
  public static final Property logName = newProperty(0, "", null);
  public String getLogName() { return getString(logName); }
  public void setLogName(String v) { setString(logName, v, null); }

  public static final Property severity = newProperty(0, "", null);
  public String getSeverity() { return getString(severity); }
  public void setSeverity(String v) { setString(severity, v, null); }

  public static final Property message = newProperty(0, "", null);
  public String getMessage() { return getString(message); }
  public void setMessage(String v) { setString(message, v, null); }

  public static final Property exception = newProperty(0, "", null);
  public String getException() { return getString(exception); }
  public void setException(String v) { setString(exception, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLogRecord.class);
}
