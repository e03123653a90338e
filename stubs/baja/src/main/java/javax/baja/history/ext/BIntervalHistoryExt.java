// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.log.Log;
import javax.baja.sys.Type;

/** History extension that records the parent point's value every interval while active. */
public class BIntervalHistoryExt
  extends BHistoryExt
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public static final Action collect = newAction(Flags.HIDDEN, null);

  private static final Log LOG = Log.getLog("history");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalHistoryExt.class);

  public BIntervalHistoryExt() {}

  /** Record type following the parent point's value. */
  public Type getRecordType()
  {
    BStatusValue v = getParentPoint() == null ? null : getParentPoint().getStatusValue();
    if (v instanceof BStatusBoolean) return BBooleanTrendRecord.TYPE;
    if (v instanceof BStatusEnum) return BEnumTrendRecord.TYPE;
    if (v instanceof BStatusString) return BStringTrendRecord.TYPE;
    return BNumericTrendRecord.TYPE;
  }

  public void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
    super.activated(startTime, currentTime, value);
    reschedule();
  }

  public void deactivated(BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
    super.deactivated(currentTime, value);
    if (ticket != null) { ticket.cancel(); ticket = null; }
  }

  public void changed(Property p, javax.baja.sys.Context cx)
  {
    super.changed(p, cx);
    if (p == interval && getActive()) reschedule();
  }

  private void reschedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
    if (getInterval().getMillis() > 0 && isRunning())
      ticket = Clock.schedulePeriodically(this, getInterval(), getInterval(), collect, null);
  }

  public void doCollect()
  {
    if (!getActive() || getParentPoint() == null) return;
    try { writeRecord(BAbsTime.make(), getParentPoint().getStatusValue()); }
    catch (Exception e) { LOG.error(toString() + ": " + e, e); }
  }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    if (out instanceof BStatusBoolean) append(new BBooleanTrendRecord().set(timestamp, ((BStatusBoolean)out).getValue(), out.getStatus()));
    else if (out instanceof BStatusEnum) append(new BEnumTrendRecord().set(timestamp, ((BStatusEnum)out).getValue(), out.getStatus()));
    else if (out instanceof BStatusString) append(new BStringTrendRecord().set(timestamp, ((BStatusString)out).getValue(), out.getStatus()));
    else if (out instanceof BStatusNumeric) append(new BNumericTrendRecord().set(timestamp, ((BStatusNumeric)out).getValue(), out.getStatus()));
  }

  private Clock.Ticket ticket;
}
