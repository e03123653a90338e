// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A simple value usable as a facet value. */
public interface BIDataValue
  extends BInterface
{
}
