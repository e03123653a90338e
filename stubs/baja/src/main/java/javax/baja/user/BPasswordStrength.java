// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.user;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Minimum make-up of a password. */
public class BPasswordStrength
  extends BStruct
{
  public static final Property minimumLength = newProperty(0, 10, null);
  public int getMinimumLength() { return getInt(minimumLength); }
  public void setMinimumLength(int v) { setInt(minimumLength, v, null); }

  public static final Property minimumLowerCase = newProperty(0, 1, null);
  public int getMinimumLowerCase() { return getInt(minimumLowerCase); }
  public void setMinimumLowerCase(int v) { setInt(minimumLowerCase, v, null); }

  public static final Property minimumUpperCase = newProperty(0, 1, null);
  public int getMinimumUpperCase() { return getInt(minimumUpperCase); }
  public void setMinimumUpperCase(int v) { setInt(minimumUpperCase, v, null); }

  public static final Property minimumDigits = newProperty(0, 1, null);
  public int getMinimumDigits() { return getInt(minimumDigits); }
  public void setMinimumDigits(int v) { setInt(minimumDigits, v, null); }

  public static final Property minimumSpecial = newProperty(0, 0, null);
  public int getMinimumSpecial() { return getInt(minimumSpecial); }
  public void setMinimumSpecial(int v) { setInt(minimumSpecial, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);
}
