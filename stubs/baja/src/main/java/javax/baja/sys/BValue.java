// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A value that can sit in a property slot. */
public abstract class BValue
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BValue.class);

  /** Simples are immutable and return themselves; complexes return a deep copy. */
  public abstract BValue newCopy();

  public BValue newCopy(boolean exact) { return newCopy(); }
}
