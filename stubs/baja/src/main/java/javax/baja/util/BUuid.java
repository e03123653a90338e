// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A UUID value. */
public final class BUuid
  extends BSimple
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));
  public static final Type TYPE = Sys.loadType(BUuid.class);

  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  /** Parses the text form; IllegalArgumentException when it is not a UUID. */
  public static BUuid make(String s) { return new BUuid(UUID.fromString(s.trim())); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  public UUID getUuid() { return uuid; }

  public String encodeToString() { return uuid.toString(); }
  public BObject decodeFromString(String s) { return make(s); }

  private final UUID uuid;
}
