// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Record of a point's value with its status and trend flags. */
public abstract class BTrendRecord
  extends BHistoryRecord
  implements BIStatus
{
  public static final Property trendFlags = newProperty(0, BTrendFlags.DEFAULT, null);
  public BTrendFlags getTrendFlags() { return (BTrendFlags)get(trendFlags); }
  public void setTrendFlags(BTrendFlags v) { set(trendFlags, v, null); }

  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendRecord.class);

  /** Whether the recorded value is null (null status). */
  public boolean isNull() { return getStatus().isNull(); }

  /** Sets timestamp and status (flags cleared). */
  protected void setBase(BAbsTime ts, BStatus st)
  {
    setTimestamp(ts);
    setTrendFlags(BTrendFlags.DEFAULT);
    setStatus(st == null ? BStatus.ok : st);
  }
}
