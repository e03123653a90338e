// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

/** Cursor over the rows of a table; get() is the row object. */
public interface TableCursor<T>
  extends Cursor<T>
{
  BObject cell(Column column);

  Row<T> row();

  BITable<T> getTable();
}
