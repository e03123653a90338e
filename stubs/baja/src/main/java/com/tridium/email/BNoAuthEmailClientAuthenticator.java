// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.email;

import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** No sign-in. */
public class BNoAuthEmailClientAuthenticator
  extends BEmailClientAuthenticator
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNoAuthEmailClientAuthenticator.class);

  public BNoAuthEmailClientAuthenticator() {}
}
