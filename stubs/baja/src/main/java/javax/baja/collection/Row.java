// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import javax.baja.sys.BObject;

/** One row of a table. */
public interface Row<T>
{
  /** The object of the row (for a query over components: the component). */
  T rowObject();

  BObject cell(Column column);
}
