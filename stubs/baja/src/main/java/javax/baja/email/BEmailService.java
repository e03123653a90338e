// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's e-mail service; its outgoing accounts are its children. */
public class BEmailService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailService.class);

  /** Sends through the first outgoing account. */
  public void send(BEmail email)
  {
    BOutgoingAccount[] accounts = getChildren(BOutgoingAccount.class);
    if (accounts.length == 0) throw new IllegalStateException("no outgoing account");
    accounts[0].send(email);
  }

  /** Sends through the outgoing account of the name (the first one if there is none of that name). */
  public void send(BEmail email, String accountName)
  {
    javax.baja.sys.BValue v = accountName == null ? null : get(accountName);
    if (v instanceof BOutgoingAccount) ((BOutgoingAccount)v).send(email);
    else send(email);
  }
}
