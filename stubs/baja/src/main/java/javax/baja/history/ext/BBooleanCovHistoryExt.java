// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BBooleanPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Change-of-value history of a boolean point. */
public class BBooleanCovHistoryExt
  extends BCovHistoryExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanCovHistoryExt.class);

  public BBooleanCovHistoryExt() {}

  public Type getRecordType() { return BBooleanTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent) { return parent instanceof BBooleanPoint; }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    append(new BBooleanTrendRecord().set(timestamp, ((BStatusBoolean)out).getValue(), out.getStatus()));
  }
}
