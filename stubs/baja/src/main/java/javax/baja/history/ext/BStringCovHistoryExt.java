// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BStringPoint;
import javax.baja.history.BStringTrendRecord;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Change-of-value history of a string point. */
public class BStringCovHistoryExt
  extends BCovHistoryExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringCovHistoryExt.class);

  public BStringCovHistoryExt() {}

  public Type getRecordType() { return BStringTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent) { return parent instanceof BStringPoint; }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    append(new BStringTrendRecord().set(timestamp, ((BStatusString)out).getValue(), out.getStatus()));
  }
}
