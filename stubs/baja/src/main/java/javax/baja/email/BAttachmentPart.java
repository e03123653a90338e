// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An attachment of an e-mail: the ord of a file. */
public class BAttachmentPart
  extends BEmailPart
{
  public static final Property file = newProperty(0, BOrd.NULL, null);
  public BOrd getFile() { return (BOrd)get(file); }
  public void setFile(BOrd v) { set(file, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAttachmentPart.class);

  public BAttachmentPart() {}

  public BAttachmentPart(BOrd ord) { setFile(ord); }
}
