// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Anything that has a framework type. */
public interface BIObject
{
  Type getType();
}
