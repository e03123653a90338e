// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Cursor over the slots of a complex: slot() is the current slot, get() its value (null for non-properties). */
public class SlotCursor<S extends Slot>
  implements Cursor<BObject>
{
  SlotCursor(BComplex owner, S[] slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  public boolean next() { return ++index < slots.length; }

  public S slot() { return slots[index]; }

  public BObject get()
  {
    Slot s = slots[index];
    return s instanceof Property ? owner.get((Property)s) : null;
  }

  /** Moves to the next slot whose value is an instance of the class. */
  public boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(get())) return true;
    return false;
  }

  private final BComplex owner;
  private final S[] slots;
  private int index = -1;
}
