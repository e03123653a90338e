// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.data;

import javax.baja.collection.Column;
import javax.baja.collection.Row;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A row of a query result as an object: its cells by column. */
public class BDataRow
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);

  public BDataRow() { this(null); }

  public BDataRow(Row<?> row) { this.row = row; }

  public BObject cell(Column column) { return row == null ? null : row.cell(column); }

  private final Row<?> row;
}
