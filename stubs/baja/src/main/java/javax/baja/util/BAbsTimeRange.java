// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A time range from startTime to endTime. */
public class BAbsTimeRange
  extends BStruct
{
  public static final Property startTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  public static final Property endTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeRange.class);

  public BAbsTimeRange() {}

  public BAbsTimeRange(BAbsTime start, BAbsTime end)
  {
    setStartTime(start);
    setEndTime(end);
  }
}
