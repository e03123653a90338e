// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/** A history of the history database. */
public interface BIHistory
  extends BInterface
{
  BHistoryId getId();

  BHistoryConfig getConfig();

  /** Type of the records this history holds. */
  Type getRecordType();

  /** A property of the history's configuration by name (e.g. "valueFacets"), or null. */
  BValue get(String name);

  String getDisplayName(Context cx);

  /** Makes sure the history is loaded (nothing to do in memory). */
  void lease();
}
