/*
 * Records an enum point's value into an enum trend history, using the interval and change-of-value
 * collection inherited from the base extension. One record object is made in started() and
 * refilled on each write, so started() must run before any record is written.
 */
package com.fendenex.environet.ext;

import java.io.IOException;

import javax.baja.control.BEnumPoint;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumIntervalCovHistoryExt 
  extends BEnvironetIntervalCovHistoryExt
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumIntervalCovHistoryExt.class);

  private BEnumTrendRecord rec;

  public void started()
    throws Exception
  {
    super.started();
    rec = new BEnumTrendRecord();
  }

  protected void writeRecord(BAbsTime timestamp, BStatusValue out)
    throws IOException
  {
    // The cast to BStatusEnum relies on isParentLegal limiting the parent to a BEnumPoint.
    append (rec.set(timestamp, ((BStatusEnum)out).getValue(), out.getStatus()));
  }

  public Type getRecordType() { return BEnumTrendRecord.TYPE; }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BEnumPoint;
  }

}
