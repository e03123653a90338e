// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.authn;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A way users sign in; a user names its scheme by the scheme's slot name. */
public abstract class BAuthenticationScheme
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);

  /** Name users refer to this scheme by (its slot name). */
  public String getSchemeName() { return getName(); }
}
