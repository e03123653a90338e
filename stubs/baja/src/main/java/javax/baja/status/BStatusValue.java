// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A value with a status: the struct used for control point inputs and outputs. */
public abstract class BStatusValue
  extends BStruct
  implements BIStatus
{
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  /** A status value holding the value: a copy of a status value, or the status kind for a double, boolean, string or enum. */
  public static BStatusValue make(BValue v)
  {
    if (v instanceof BStatusValue) return (BStatusValue)v.newCopy();
    if (v instanceof BBoolean) return new BStatusBoolean(((BBoolean)v).getBoolean());
    if (v instanceof BEnum) return new BStatusEnum((BEnum)v);
    if (v instanceof BINumeric) return new BStatusNumeric(((BINumeric)v).getNumeric());
    if (v instanceof BString) return new BStatusString(((BString)v).getString());
    throw new IllegalArgumentException("no status value for " + v);
  }

  /** The value property of the subclass. */
  public abstract Property getValueProperty();

  public BValue getValueValue() { return get(getValueProperty()); }

  public void setValueValue(BValue v) { set(getValueProperty(), v, null); }

  public void setValueValue(BValue v, Context cx) { set(getValueProperty(), v, cx); }

  public void setStatusFault(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.FAULT, b)); }
  public void setStatusDisabled(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.DISABLED, b)); }
  public void setStatusDown(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.DOWN, b)); }
  public void setStatusStale(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.STALE, b)); }
  public void setStatusNull(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.NULL, b)); }
  public void setStatusOverridden(boolean b) { setStatus(BStatus.make(getStatus(), BStatus.OVERRIDDEN, b)); }

  public boolean isNull() { return getStatus().isNull(); }

  /** Copies status and value from another status value of the same kind. */
  public void setValue(BStatusValue from)
  {
    setStatus(from.getStatus());
    setValueValue(from.getValueValue());
  }

  public String valueToString(Context cx) { return getValueValue().toString(cx); }

  /** "value {status}". */
  public String toString(Context cx) { return valueToString(cx) + " " + getStatus().toString(cx); }

  public String toString() { return toString(null); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BStatusValue) || o.getClass() != getClass()) return false;
    BStatusValue s = (BStatusValue)o;
    return s.getStatus().equals(getStatus()) && s.getValueValue().equals(getValueValue());
  }

  public int hashCode() { return getValueValue().hashCode(); }
}
