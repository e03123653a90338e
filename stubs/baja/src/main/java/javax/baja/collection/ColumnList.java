// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import java.util.List;

/** The columns of a table. */
public class ColumnList
{
  public ColumnList(List<Column> columns) { this.columns = columns.toArray(new Column[0]); }

  public int size() { return columns.length; }

  public Column get(int index) { return columns[index]; }

  /** Column by name, or null. */
  public Column get(String name)
  {
    for (Column c : columns) if (c.getName().equals(name)) return c;
    return null;
  }

  public Column[] list() { return columns.clone(); }

  private final Column[] columns;
}
