// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An e-mail address with an optional personal name; encoded "Name <address>" or "address". */
public final class BEmailAddress
  extends BSimple
{
  public static final BEmailAddress DEFAULT = new BEmailAddress("", "");
  public static final BEmailAddress NULL = DEFAULT;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddress.class);

  /** From "address" or "Name <address>". */
  public static BEmailAddress make(String s)
  {
    if (s == null || s.trim().isEmpty()) return DEFAULT;
    s = s.trim();
    int lt = s.indexOf('<'), gt = s.lastIndexOf('>');
    if (lt >= 0 && gt > lt) return new BEmailAddress(s.substring(lt + 1, gt).trim(), s.substring(0, lt).trim());
    return new BEmailAddress(s, "");
  }

  public static BEmailAddress make(String address, String personal)
  {
    return new BEmailAddress(address == null ? "" : address.trim(), personal == null ? "" : personal.trim());
  }

  private BEmailAddress(String address, String personal) { this.address = address; this.personal = personal; }

  public String getAddress() { return address; }
  public String getPersonal() { return personal; }
  public boolean isNull() { return address.isEmpty(); }

  public String encodeToString() { return personal.isEmpty() ? address : personal + " <" + address + ">"; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String address;
  private final String personal;
}
