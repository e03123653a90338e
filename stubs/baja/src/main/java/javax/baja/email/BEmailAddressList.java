// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A list of e-mail addresses, encoded comma (or semicolon) separated. */
public final class BEmailAddressList
  extends BSimple
{
  public static final BEmailAddressList DEFAULT = new BEmailAddressList(new BEmailAddress[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddressList.class);

  public static BEmailAddressList make(BEmailAddress[] addresses) { return new BEmailAddressList(addresses.clone()); }

  /** From "a@x, Name <b@y>; c@z". */
  public static BEmailAddressList make(String list)
  {
    List<BEmailAddress> l = new ArrayList<>();
    if (list != null)
      for (String s : list.split("[,;]"))
        if (!s.trim().isEmpty()) l.add(BEmailAddress.make(s));
    return l.isEmpty() ? DEFAULT : new BEmailAddressList(l.toArray(new BEmailAddress[0]));
  }

  private BEmailAddressList(BEmailAddress[] a) { this.addresses = a; }

  public BEmailAddress[] getAddresses() { return addresses.clone(); }
  public int size() { return addresses.length; }
  public boolean isNull() { return addresses.length == 0; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BEmailAddress a : addresses) { if (sb.length() > 0) sb.append(", "); sb.append(a.encodeToString()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s) { return make(s); }

  private final BEmailAddress[] addresses;
}
