// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Trend record of a boolean value. */
public class BBooleanTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, false, null);
  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanTrendRecord.class);

  public BBooleanTrendRecord() {}

  /** Sets all fields and returns this record (to be appended). */
  public BBooleanTrendRecord set(BAbsTime timestamp, boolean value, BStatus status)
  {
    setBase(timestamp, status);
    setValue(value);
    return this;
  }

  public String toDataSummary(Context cx) { return String.valueOf(getValue()) + " " + getStatus().toString(cx); }
}
