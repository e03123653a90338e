// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.registry;

import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

/** Looks up types by "module:Name". */
public class Registry
{
  public static final Registry INSTANCE = new Registry();

  /** TypeNotFoundException when no such type is on the class path. */
  public TypeInfo getType(String typeSpec)
    throws TypeNotFoundException
  {
    return Sys.getType(typeSpec).getTypeInfo();
  }
}
