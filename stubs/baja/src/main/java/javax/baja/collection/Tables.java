// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;

/** Table utilities. */
public final class Tables
{
  /** All rows of the table in a random access table (the table itself when it already is one). */
  @SuppressWarnings("unchecked")
  public static <T> BIRandomAccessTable<T> slurp(BITable<T> table)
  {
    if (table instanceof BIRandomAccessTable) return (BIRandomAccessTable<T>)table;
    List<Row<T>> rows = new ArrayList<>();
    TableCursor<T> c = table.cursor();
    while (c.next()) rows.add(c.row());
    return new BTable<>(table.getColumns(), rows);
  }

  /** Cell of a row. */
  public static BObject get(BITable<?> table, int row, Column column)
  {
    return slurp(table).get(row).cell(column);
  }

  private Tables() {}
}
