// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusValue;

/**
 * A link, kept as a property of its target component, from a slot of a source component
 * (found by sourceOrd, normally a handle ord) to a slot of the target. While active, a change of
 * the source property sets a copy of the value into the target property, or invokes the target
 * action with it; a fired source topic invokes the target action. Activating a link between two
 * properties also passes the source's current value once.
 */
public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }

  public static final Property sourceSlotName = newProperty(0, "", null);
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); }

  public static final Property targetSlotName = newProperty(0, "", null);
  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);

  public BLink() {}

  public BLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled)
  {
    setSourceOrd(sourceOrd);
    setSourceSlotName(sourceSlot);
    setTargetSlotName(targetSlot);
    setEnabled(enabled);
  }

  public BLink(BComponent source, String sourceSlot, String targetSlot, boolean enabled)
  {
    this(source.getHandleOrd() == null ? BOrd.NULL : source.getHandleOrd(), sourceSlot, targetSlot, enabled);
    this.source = source;
  }

  /** The component holding this link. */
  public BComponent getTargetComponent() { return getParentComponent(); }

  public Slot getTargetSlot() { BComponent t = getTargetComponent(); return t == null ? null : t.getSlot(getTargetSlotName()); }

  public Slot getSourceSlot() { BComponent s = getSourceComponent(); return s == null ? null : s.getSlot(getSourceSlotName()); }

  /** The source component, resolved from sourceOrd against the target's space when needed. */
  public BComponent getSourceComponent()
  {
    if (source != null) return source;
    BOrd ord = getSourceOrd();
    BComponent target = getTargetComponent();
    if (ord == null || ord.isNull()) return null;
    try
    {
      BObject o = target == null ? ord.get() : ord.get(target);
      if (o instanceof BComponent) source = (BComponent)o;
    }
    catch (RuntimeException e) { return null; }
    return source;
  }

  public boolean isActive() { return knob != null; }

  /** Hooks the link to its source so changes propagate; passes the current value once. */
  public void activate()
  {
    if (knob != null || !getEnabled()) return;
    BComponent src = getSourceComponent();
    if (src == null || getTargetComponent() == null) return;
    knob = new Knob(this, src);
    src.addKnob(knob);
    Slot s = src.getSlot(getSourceSlotName());
    if (s instanceof Property && getTargetSlot() instanceof Property) propagate(src.get((Property)s), null);
  }

  public void deactivate()
  {
    Knob k = knob;
    knob = null;
    if (k != null) k.getSourceComponent().removeKnob(k);
  }

  void propagate(BValue value, Context cx)
  {
    BComponent target = getTargetComponent();
    if (target == null || value == null || !getEnabled()) return;
    Slot ts = target.getSlot(getTargetSlotName());
    if (ts instanceof Action)
    {
      target.invoke((Action)ts, value.newCopy(), cx);
    }
    else if (ts instanceof Property)
    {
      Property tp = (Property)ts;
      BValue cur = target.get(tp);
      BValue v = value;
      if (cur instanceof BSimple && v instanceof BStatusValue) v = ((BStatusValue)v).getValueValue();
      if (cur instanceof BStatusValue && v instanceof BSimple)
      {
        BStatusValue sv = (BStatusValue)cur.newCopy();
        sv.setValueValue(v);
        v = sv;
      }
      target.set(tp, v.newCopy(), cx);
    }
  }

  transient BComponent source;
  private transient volatile Knob knob;
}
