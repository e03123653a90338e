// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A plain text part of an e-mail. */
public class BTextPart
  extends BEmailPart
{
  public static final Property text = newProperty(0, "", null);
  public String getText() { return getString(text); }
  public void setText(String v) { setString(text, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextPart.class);

  public BTextPart() {}

  public BTextPart(String s) { setText(s == null ? "" : s); }

  public String toString() { return getText(); }
}
