// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.authn;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Service holding the station's authentication schemes (a digest scheme by default). */
public class BAuthenticationService
  extends BAbstractService
{
  public static final Property authenticationSchemes = newProperty(0, makeDefaultFolder(), null);
  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder)get(authenticationSchemes); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  private static BAuthenticationSchemeFolder makeDefaultFolder()
  {
    BAuthenticationSchemeFolder f = new BAuthenticationSchemeFolder();
    f.add("DigestScheme", new BDigestAuthenticationScheme());
    return f;
  }
}
