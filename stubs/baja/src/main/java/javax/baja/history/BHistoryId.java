// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Id of a history: "/deviceName/historyName". */
public final class BHistoryId
  extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId("", "");
  public static final BHistoryId DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  /** Id from "/device/history" (a leading slash is optional). */
  public static BHistoryId make(String id)
  {
    if (id == null || id.isEmpty() || id.equals("null")) return NULL;
    String s = id.startsWith("/") ? id.substring(1) : id;
    int slash = s.indexOf('/');
    if (slash < 0) throw new IllegalArgumentException("invalid history id: " + id);
    return new BHistoryId(s.substring(0, slash), s.substring(slash + 1));
  }

  public static BHistoryId make(String deviceName, String historyName) { return new BHistoryId(deviceName, historyName); }

  /** Whether the text is a history id of the form "/device/history". */
  public static boolean isValidName(String id)
  {
    if (id == null || !id.startsWith("/")) return false;
    String s = id.substring(1);
    int slash = s.indexOf('/');
    return slash > 0 && slash < s.length() - 1 && s.indexOf('/', slash + 1) < 0;
  }

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  public String getDeviceName() { return deviceName; }
  public String getHistoryName() { return historyName; }
  public boolean isNull() { return historyName.isEmpty(); }

  public String encodeToString() { return isNull() ? "null" : "/" + deviceName + "/" + historyName; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString() { return encodeToString(); }

  private final String deviceName;
  private final String historyName;
}
