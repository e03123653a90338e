// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Trend record of a numeric value. */
public class BNumericTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);

  public BNumericTrendRecord() {}

  /** Sets all fields and returns this record (to be appended). */
  public BNumericTrendRecord set(BAbsTime timestamp, double value, BStatus status)
  {
    setBase(timestamp, status);
    setValue(value);
    return this;
  }

  public String toDataSummary(Context cx) { return String.valueOf(getValue()) + " " + getStatus().toString(cx); }
}
