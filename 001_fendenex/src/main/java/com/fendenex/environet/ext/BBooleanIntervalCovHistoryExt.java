/*
 * Records a boolean point's values as a history of boolean trend records. started makes one record
 * object, and each writeRecord call refills that same object with a timestamp, the point's boolean
 * value and its status before appending it. isParentLegal keeps the extension on boolean points
 * only, which is what makes the cast in writeRecord hold.
 */
package com.fendenex.environet.ext;

import java.io.IOException;

import javax.baja.control.BBooleanPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanIntervalCovHistoryExt 
  extends BEnvironetIntervalCovHistoryExt
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanIntervalCovHistoryExt.class);

  /**
   * One record object, created in started and reused by every write, so writeRecord relies on
   * started having run first.
   */
  private BBooleanTrendRecord rec;

  public void started()
    throws Exception
  {
    super.started();
    rec = new BBooleanTrendRecord();
  }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    // The cast assumes the parent is a boolean point, which isParentLegal enforces.
    append (rec.set(timestamp, ((BStatusBoolean)out).getValue(), out.getStatus()));
  }

  /**
   * The type the history is declared with; it matches the BBooleanTrendRecord that writeRecord
   * appends.
   */
  public Type getRecordType() { return BBooleanTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent)
  {
    // Only boolean points can host this extension.
    return parent instanceof BBooleanPoint;
  }

}
