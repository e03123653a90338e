// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.role;

import javax.baja.sys.BInterface;

/** A role users can be given. */
public interface BIRole
  extends BInterface
{
  /** Identifier users refer to the role by (the role's slot name). */
  String getRoleIdentifier();
}
