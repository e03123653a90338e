// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Something with an enum value. */
public interface BIEnum
  extends BInterface
{
  BEnum getEnum();

  default BFacets getEnumFacets() { return BFacets.NULL; }
}
