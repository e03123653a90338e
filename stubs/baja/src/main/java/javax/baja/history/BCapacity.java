// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** How many records a history keeps: a record count or unlimited. */
public final class BCapacity
  extends BSimple
{
  public static final BCapacity UNLIMITED = new BCapacity(-1);
  public static final BCapacity DEFAULT = new BCapacity(500);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacity.class);

  public static BCapacity makeByRecordCount(int maxRecords) { return new BCapacity(maxRecords); }
  public static BCapacity makeUnlimited() { return UNLIMITED; }

  private BCapacity(int maxRecords) { this.maxRecords = maxRecords; }

  public boolean isUnlimited() { return maxRecords < 0; }

  /** Record count; 0 for unlimited. */
  public int getMaxRecords() { return maxRecords < 0 ? 0 : maxRecords; }

  public String encodeToString() { return isUnlimited() ? "unlimited" : "records:" + maxRecords; }

  public BObject decodeFromString(String s)
  {
    if (s == null || s.equals("unlimited")) return UNLIMITED;
    return makeByRecordCount(Integer.parseInt(s.startsWith("records:") ? s.substring(8) : s));
  }

  private final int maxRecords;
}
