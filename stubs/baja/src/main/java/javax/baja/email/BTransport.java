// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Protocol of an outgoing account: smtp or smtps. */
public final class BTransport
  extends BFrozenEnum
{
  public static final BTransport smtp = new BTransport(0);
  public static final BTransport smtps = new BTransport(1);

  public static final BTransport DEFAULT = smtp;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransport.class);

  public static BTransport make(String tag) { return (BTransport)smtp.getRange().get(tag); }

  private BTransport(int ordinal) { super(ordinal); }
}
