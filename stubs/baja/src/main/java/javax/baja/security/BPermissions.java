// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Permission bits (operator/admin read, write, invoke); all = every bit. */
public final class BPermissions
  extends BSimple
{
  public static final int OPERATOR_READ = 0x01;
  public static final int OPERATOR_WRITE = 0x02;
  public static final int OPERATOR_INVOKE = 0x04;
  public static final int ADMIN_READ = 0x10;
  public static final int ADMIN_WRITE = 0x20;
  public static final int ADMIN_INVOKE = 0x40;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions all = new BPermissions(0x77);
  public static final BPermissions DEFAULT = none;
  public static final Type TYPE = Sys.loadType(BPermissions.class);

  public static BPermissions make(int mask) { return new BPermissions(mask); }

  private BPermissions(int mask) { this.mask = mask; }

  public int getMask() { return mask; }

  public boolean has(int bits) { return (mask & bits) == bits; }

  public String encodeToString() { return Integer.toHexString(mask); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim(), 16)); }

  private final int mask;
}
