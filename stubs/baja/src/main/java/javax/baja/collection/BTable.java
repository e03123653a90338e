// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A table held in memory (the result of a query). */
public class BTable<T>
  extends BObject
  implements BIRandomAccessTable<T>
{
  public static final Type TYPE = Sys.loadType(BTable.class);

  public BTable(ColumnList columns, List<Row<T>> rows)
  {
    this.columns = columns;
    this.rows = rows;
  }

  public ColumnList getColumns() { return columns; }

  public int size() { return rows.size(); }

  public Row<T> get(int index) { return rows.get(index); }

  public TableCursor<T> cursor()
  {
    return new TableCursor<T>()
    {
      public boolean next() { return ++index < rows.size(); }
      public T get() { return rows.get(index).rowObject(); }
      public BObject cell(Column column) { return rows.get(index).cell(column); }
      public Row<T> row() { return rows.get(index); }
      public BITable<T> getTable() { return BTable.this; }
      private int index = -1;
    };
  }

  private final ColumnList columns;
  private final List<Row<T>> rows;
}
