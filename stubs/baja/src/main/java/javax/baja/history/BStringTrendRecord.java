// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Trend record of a string value. */
public class BStringTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);

  public BStringTrendRecord() {}

  /** Sets all fields and returns this record (to be appended). */
  public BStringTrendRecord set(BAbsTime timestamp, String value, BStatus status)
  {
    setBase(timestamp, status);
    setValue(value);
    return this;
  }

  public String toDataSummary(Context cx) { return String.valueOf(getValue()) + " " + getStatus().toString(cx); }
}
