// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Marker for framework interfaces (B-interfaces). */
public interface BInterface
  extends BIObject
{
}
