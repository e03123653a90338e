// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BEnumPoint;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Change-of-value history of a enum point. */
public class BEnumCovHistoryExt
  extends BCovHistoryExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumCovHistoryExt.class);

  public BEnumCovHistoryExt() {}

  public Type getRecordType() { return BEnumTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent) { return parent instanceof BEnumPoint; }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    append(new BEnumTrendRecord().set(timestamp, ((BStatusEnum)out).getValue(), out.getStatus()));
  }
}
