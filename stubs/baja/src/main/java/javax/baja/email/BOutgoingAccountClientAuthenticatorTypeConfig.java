// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The authenticator config of an outgoing account. */
public class BOutgoingAccountClientAuthenticatorTypeConfig
  extends BEmailAuthenticatorTypeConfig
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutgoingAccountClientAuthenticatorTypeConfig.class);

  public BOutgoingAccountClientAuthenticatorTypeConfig() {}
}
