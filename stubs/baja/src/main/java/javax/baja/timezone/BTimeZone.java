// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.timezone;

import java.time.ZoneId;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A time zone, by its java.time id; NULL means none (treated as the local zone). */
public final class BTimeZone
  extends BSimple
{
  public static final BTimeZone NULL = new BTimeZone(null);
  public static final BTimeZone UTC = new BTimeZone("UTC");
  public static final BTimeZone DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  public static BTimeZone getLocal() { return make(ZoneId.systemDefault().getId()); }

  public static BTimeZone make(String id) { return id == null || id.isEmpty() ? NULL : new BTimeZone(id); }

  private BTimeZone(String id) { this.id = id; }

  public boolean isNull() { return id == null; }

  public String getId() { return id; }

  /** java.time zone (system zone for NULL). */
  public ZoneId getZoneId() { return id == null ? ZoneId.systemDefault() : ZoneId.of(id); }

  public java.util.TimeZone getJavaTimeZone() { return java.util.TimeZone.getTimeZone(getZoneId()); }

  public String encodeToString() { return id == null ? "null" : id; }
  public BObject decodeFromString(String s) { return "null".equals(s) ? NULL : make(s); }

  private final String id;
}
