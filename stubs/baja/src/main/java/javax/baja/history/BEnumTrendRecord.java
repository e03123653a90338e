// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Trend record of an enum value. */
public class BEnumTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);
  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }
  public void setValue(BDynamicEnum v) { set(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumTrendRecord.class);

  public BEnumTrendRecord() {}

  /** Sets all fields and returns this record (to be appended). */
  public BEnumTrendRecord set(BAbsTime timestamp, BEnum value, BStatus status)
  {
    setBase(timestamp, status);
    setValue(value instanceof BDynamicEnum ? (BDynamicEnum)value : BDynamicEnum.make(value));
    return this;
  }

  public String toDataSummary(Context cx) { return getValue().toString() + " " + getStatus().toString(cx); }
}
