// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Something with a boolean value. */
public interface BIBoolean
  extends BInterface
{
  boolean getBoolean();

  default BFacets getBooleanFacets() { return BFacets.NULL; }
}
