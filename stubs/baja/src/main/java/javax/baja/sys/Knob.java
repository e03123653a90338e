// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** The source side of an active link: kept by the source component, points at the link and its target. */
public final class Knob
{
  Knob(BLink link, BComponent source)
  {
    this.link = link;
    this.source = source;
  }

  public BLink getLink() { return link; }
  public BComponent getSourceComponent() { return source; }
  public BComponent getTargetComponent() { return link.getTargetComponent(); }
  public String getSourceSlotName() { return link.getSourceSlotName(); }
  public String getTargetSlotName() { return link.getTargetSlotName(); }
  public Slot getSourceSlot() { return source.getSlot(getSourceSlotName()); }
  public Slot getTargetSlot() { return link.getTargetSlot(); }

  void propagate(BValue value, Context cx) { link.propagate(value, cx); }

  private final BLink link;
  private final BComponent source;
}
