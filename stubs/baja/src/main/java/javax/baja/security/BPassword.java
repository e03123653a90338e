// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A password value; shown masked, kept as given. */
public final class BPassword
  extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");
  public static final Type TYPE = Sys.loadType(BPassword.class);

  public static BPassword make(String value) { return value == null || value.isEmpty() ? DEFAULT : new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }

  public boolean isNull() { return value.isEmpty(); }

  public String toString(Context cx) { return "********"; }
  public String toString() { return "********"; }

  public String encodeToString() { return value; }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BPassword && ((BPassword)o).value.equals(value); }
  public int hashCode() { return value.hashCode(); }

  private final String value;
}
