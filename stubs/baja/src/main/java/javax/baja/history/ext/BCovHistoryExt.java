// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.log.Log;
import javax.baja.sys.Type;
import javax.baja.sys.Sys;

/**
 * History extension that writes a record each time the parent point executes with a value or
 * status different from the last one written (change of value).
 */
public abstract class BCovHistoryExt
  extends BHistoryExt
{
  private static final Log LOG = Log.getLog("history");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCovHistoryExt.class);

  /** Writes a record when the point's output changed since the last record. */
  public void onExecute(BStatusValue out, Context cx)
  {
    super.onExecute(out, cx);
    if (!getActive() || out == null) return;
    BStatusValue prev = last;
    if (prev != null && !isChange(prev, out)) return;
    try { writeRecord(BAbsTime.make(), out); }
    catch (Exception e) { LOG.error(toString() + ": " + e, e); }
  }

  /** Whether the value differs from the last one written enough to be recorded. */
  protected boolean isChange(BStatusValue last, BStatusValue now)
  {
    return !last.getStatus().equals(now.getStatus()) || !last.getValueValue().equals(now.getValueValue());
  }

  /** Remembers the value of each record appended, for the change test. */
  public void append(javax.baja.history.BHistoryRecord record)
    throws java.io.IOException
  {
    super.append(record);
    BStatusValue out = getParentPoint() == null ? null : getParentPoint().getStatusValue();
    last = out == null ? null : (BStatusValue)out.newCopy();
  }

  private volatile BStatusValue last;
}
