// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Event a component sends to its subscribers. */
public class BComponentEvent
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BComponentEvent.class);

  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;
  public static final int PROPERTY_RENAMED = 3;
  public static final int PROPERTIES_REORDERED = 4;
  public static final int TOPIC_FIRED = 5;
  public static final int ACTION_INVOKED = 6;
  public static final int FLAGS_CHANGED = 7;
  public static final int FACETS_CHANGED = 8;
  /** The source component was removed from the tree (sent to its own subscribers). */
  public static final int COMPONENT_UNMOUNTED = 20;

  public BComponentEvent(int id, BComponent source, Slot slot, BValue value, Context cx)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.value = value;
    this.cx = cx;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public String getSlotName() { return slot == null ? null : slot.getName(); }
  public BValue getValue() { return value; }
  public Context getContext() { return cx; }

  public String toString() { return "BComponentEvent[" + id + " " + source + " " + getSlotName() + "]"; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final BValue value;
  private final Context cx;
}
