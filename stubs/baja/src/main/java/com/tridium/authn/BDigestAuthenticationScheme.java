// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Password scheme signing in by digest (no plain password sent). */
public class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);
}
