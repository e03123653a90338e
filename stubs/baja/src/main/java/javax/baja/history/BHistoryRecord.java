// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** One record of a history: a timestamp and the data of the subclass. */
public abstract class BHistoryRecord
  extends BStruct
{
  /** Facets to show a record's timestamp with seconds and milliseconds. */
  public static final BFacets TIMESTAMP_FACETS = BFacets.make(
    new String[] { BFacets.SHOW_SECONDS, BFacets.SHOW_MILLISECONDS },
    new javax.baja.sys.BObject[] { javax.baja.sys.BBoolean.TRUE, javax.baja.sys.BBoolean.TRUE });

  public static final Property timestamp = newProperty(0, BAbsTime.NULL, TIMESTAMP_FACETS);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

  /** Text of the record's data (without the timestamp). */
  public String toDataSummary(Context cx)
  {
    StringBuilder sb = new StringBuilder();
    for (Property p : getPropertiesArray())
    {
      if (p == timestamp) continue;
      if (sb.length() > 0) sb.append(' ');
      sb.append(get(p).toString(cx));
    }
    return sb.toString();
  }

  public String toString(Context cx) { return getTimestamp().toString(TIMESTAMP_FACETS) + " " + toDataSummary(cx); }
}
