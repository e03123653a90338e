// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import javax.baja.sys.BInterface;

/** A table of rows (each row has an object and cells by column). */
public interface BITable<T>
  extends BInterface
{
  ColumnList getColumns();

  TableCursor<T> cursor();
}
