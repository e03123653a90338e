/*
 * Stores a string point's value history as string trend records, reusing one record object created
 * at start. Each write fills that record with the timestamp, string value and status, then appends
 * it.
 */
package com.fendenex.environet.ext;

import java.io.IOException;

import javax.baja.control.BStringPoint;
import javax.baja.history.BStringTrendRecord;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringIntervalCovHistoryExt extends BEnvironetIntervalCovHistoryExt {

//region Type
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BStringIntervalCovHistoryExt.class);
  //endregion

  private BStringTrendRecord rec;

  @Override
  public void started() throws Exception
  {
    super.started();
    rec = new BStringTrendRecord();
  }

  @Override
  protected void writeRecord(BAbsTime timestamp, BStatusValue out) throws IOException
  {
    // The cast to BStatusString relies on isParentLegal accepting only BStringPoint parents.
    append(rec.set(timestamp, ( (BStatusString) out).getValue(), out.getStatus()));
  }

  public Type getRecordType()
  {
    // Must match the record class that writeRecord appends.
    return BStringTrendRecord.TYPE;
  }

  /**
   * Only allow adding to a BStringPoint
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BStringPoint;
  }
}
