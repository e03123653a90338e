// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The parts of an e-mail beyond its body (attachments). */
public class BEmailPartList
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailPartList.class);

  public BEmailPartList() {}

  /** Adds the file at the ord as an attachment. */
  public void addAttachment(BOrd fileOrd) { add(null, new BAttachmentPart(fileOrd)); }

  public BEmailPart[] getParts() { return getChildren(BEmailPart.class); }
}
