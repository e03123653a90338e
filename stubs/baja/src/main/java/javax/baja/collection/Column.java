// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import javax.baja.sys.Context;

/** A named column of a table. */
public class Column
{
  public Column(String name) { this.name = name; }

  public String getName() { return name; }

  public String getDisplayName(Context cx) { return name; }

  public String toString() { return name; }

  private final String name;
}
