// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Change-of-value history of a numeric point: a record when the value moves by more than the
 * change tolerance (read by name, so subclasses may declare their own) or the status changes.
 */
public class BNumericCovHistoryExt
  extends BCovHistoryExt
{
  public static final Property changeTolerance = newProperty(0, 0d, null);
  public double getChangeTolerance() { return getDouble(getProperty("changeTolerance")); }
  public void setChangeTolerance(double v) { setDouble(getProperty("changeTolerance"), v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericCovHistoryExt.class);

  public BNumericCovHistoryExt() {}

  public Type getRecordType() { return BNumericTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent) { return parent instanceof BNumericPoint || parent instanceof BControlPoint; }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    append(new BNumericTrendRecord().set(timestamp, ((BStatusNumeric)out).getValue(), out.getStatus()));
  }

  protected boolean isChange(BStatusValue last, BStatusValue now)
  {
    if (!last.getStatus().equals(now.getStatus())) return true;
    double a = ((BStatusNumeric)last).getValue(), b = ((BStatusNumeric)now).getValue();
    if (Double.isNaN(a) || Double.isNaN(b)) return Double.isNaN(a) != Double.isNaN(b);
    return Math.abs(a - b) > getChangeTolerance();
  }
}
