// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Something with a numeric value. */
public interface BINumeric
  extends BInterface
{
  double getNumeric();

  default BFacets getNumericFacets() { return BFacets.NULL; }
}
