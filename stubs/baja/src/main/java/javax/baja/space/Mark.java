// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.space;

import javax.baja.sys.BComponent;

/** A set of marked components (as for a cut/copy and paste). */
public class Mark
{
  public Mark(BComponent value) { this(new BComponent[] { value }); }

  public Mark(BComponent[] values) { this.values = values.clone(); }

  /** The marked components. */
  public BComponent[] getValues() { return values.clone(); }

  public int size() { return values.length; }

  private final BComponent[] values;
}
