// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.sys.BTypeConfig;

/** The authenticator of an account: its type and slots. */
public class BEmailAuthenticatorTypeConfig
  extends BTypeConfig
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAuthenticatorTypeConfig.class);
}
