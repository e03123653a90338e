// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * A value made of slots. Frozen slots are declared in subclasses as
 * {@code public static final Property x = newProperty(flags, default, facets);}
 * (likewise newAction, newTopic); the slot name is the field name. Each instance keeps its own
 * property values, starting from copies of the defaults.
 * <p>
 * Setting a property calls {@link #changed(Property, Context)} on this complex; on a struct held
 * in a property of a parent, the parent is told its property changed, up to the component, which
 * also notifies subscribers and propagates links.
 */
public abstract class BComplex
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BComplex.class);

////////////////////////////////////////////////////////////////
// Declaring frozen slots
////////////////////////////////////////////////////////////////

  public static Property newProperty(int flags, BValue def) { return newProperty(flags, def, null); }
  public static Property newProperty(int flags, BValue def, BFacets facets)
  {
    if (def instanceof BComplex) ((BComplex)def).slotDefault = true;
    return new Property(flags, def, facets, caller(), null);
  }
  public static Property newProperty(int flags, boolean def) { return newProperty(flags, BBoolean.make(def), null); }
  public static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  public static Property newProperty(int flags, int def) { return newProperty(flags, BInteger.make(def), null); }
  public static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  public static Property newProperty(int flags, long def) { return newProperty(flags, BLong.make(def), null); }
  public static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  public static Property newProperty(int flags, float def) { return newProperty(flags, BFloat.make(def), null); }
  public static Property newProperty(int flags, float def, BFacets facets) { return newProperty(flags, BFloat.make(def), facets); }
  public static Property newProperty(int flags, double def) { return newProperty(flags, BDouble.make(def), null); }
  public static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  public static Property newProperty(int flags, String def) { return newProperty(flags, BString.make(def), null); }
  public static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  public static Action newAction(int flags) { return newAction(flags, null, null); }
  public static Action newAction(int flags, BFacets facets) { return newAction(flags, null, facets); }
  public static Action newAction(int flags, BValue defaultArgument, BFacets facets) { return new Action(flags, defaultArgument, facets, caller(), null); }

  public static Topic newTopic(int flags) { return newTopic(flags, null); }
  public static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, null, facets, caller(), null); }

  /** The class whose static initialiser declares the slot. */
  private static Class<?> caller()
  {
    return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                  .filter(c -> c != BComplex.class)
                  .findFirst().orElse(BComplex.class));
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /** Frozen slots of the type followed by the dynamic slots of this instance. */
  public Slot[] getSlotsArray()
  {
    List<Slot> list = new ArrayList<>(getType0().getFrozenSlots());
    synchronized (slotLock) { if (dynamic != null) list.addAll(dynamic.values()); }
    return list.toArray(new Slot[0]);
  }

  public SlotCursor<Slot> getSlots() { return new SlotCursor<>(this, getSlotsArray()); }

  public Slot getSlot(String name)
  {
    if (name == null) return null;
    synchronized (slotLock) { if (dynamic != null) { Slot s = dynamic.get(name); if (s != null) return s; } }
    return getType0().getFrozenSlot(name);
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Action ? (Action)s : null;
  }

  public Topic getTopic(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Topic ? (Topic)s : null;
  }

  public Property[] getPropertiesArray()
  {
    List<Property> list = new ArrayList<>();
    for (Slot s : getSlotsArray()) if (s instanceof Property) list.add((Property)s);
    return list.toArray(new Property[0]);
  }

  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, getPropertiesArray()); }

  public Property[] getFrozenPropertiesArray()
  {
    List<Property> list = new ArrayList<>();
    for (Slot s : getType0().getFrozenSlots()) if (s instanceof Property) list.add((Property)s);
    return list.toArray(new Property[0]);
  }

  public int getFlags(Slot slot)
  {
    if (slot == null) return 0;
    synchronized (slotLock) { if (flagOverrides != null) { Integer f = flagOverrides.get(slot); if (f != null) return f; } }
    return slot.flags;
  }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }

  /**
   * Unlike the framework, which fires a flags-changed event to a component's subscribers, this
   * stub only stores the flags.
   */
  public void setFlags(Slot slot, int flags, Context cx)
  {
    synchronized (slotLock)
    {
      if (slot.isDynamic()) slot.flags = flags;
      else { if (flagOverrides == null) flagOverrides = new IdentityHashMap<>(); flagOverrides.put(slot, flags); }
    }
  }

  public BFacets getSlotFacets(Slot slot) { return slot == null ? BFacets.NULL : slot.getFacets(); }

  /** Display name of a slot: from the "displayNames" name map of this complex, else the slot name. */
  public String getDisplayName(Slot slot, Context cx)
  {
    if (slot == null) return null;
    Slot dn = getSlot("displayNames");
    if (dn instanceof Property)
    {
      BValue map = get((Property)dn);
      if (map instanceof javax.baja.util.BNameMap)
      {
        javax.baja.util.BFormat f = ((javax.baja.util.BNameMap)map).get(slot.getName());
        if (f != null) return f.format(this, cx);
      }
    }
    return slot.getDisplayName(cx);
  }

  /** Display name of this complex in its parent. */
  public String getDisplayName(Context cx)
  {
    if (parent != null && propInParent != null) return parent.getDisplayName(propInParent, cx);
    return getName();
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /** The complex holding this one in a property, or null. */
  public BComplex getParent() { return parent; }

  /** The component this value belongs to: a component itself; for a struct, the nearest component above it. */
  public BComponent getParentComponent()
  {
    if (this instanceof BComponent) return (BComponent)this;
    BComplex p = parent;
    while (p != null && !(p instanceof BComponent)) p = p.parent;
    return (BComponent)p;
  }

  /** Property of the parent holding this complex. */
  public Property getPropertyInParent() { return propInParent; }

  /** Property of the nearest parent component through which this complex is reached. */
  public Property getPropertyInParentComponent()
  {
    BComplex c = this;
    while (c.parent != null && !(c.parent instanceof BComponent)) c = c.parent;
    return c.propInParent;
  }

  /** Name of the property holding this complex, or null at the root. */
  public String getName() { return propInParent == null ? null : propInParent.getName(); }

////////////////////////////////////////////////////////////////
// Get
////////////////////////////////////////////////////////////////

  public BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public BValue get(Property prop)
  {
    prop = effective(prop);
    BValue v = values.get(prop);
    if (v != null) return v;
    BValue def = prop.getDefaultValue();
    if (def instanceof BComplex)
    {
      synchronized (slotLock)
      {
        v = values.get(prop);
        if (v == null)
        {
          v = ((BComplex)def).newCopy();
          adopt((BComplex)v, prop);
          values.put(prop, v);
        }
      }
      return v;
    }
    return def;
  }

  public boolean getBoolean(Property p) { BValue v = get(p); return v instanceof BIBoolean ? ((BIBoolean)v).getBoolean() : false; }
  public int getInt(Property p) { return (int)number(get(p)).getNumeric(); }
  public long getLong(Property p) { BValue v = get(p); return v instanceof BLong ? ((BLong)v).getLong() : (long)number(v).getNumeric(); }
  public float getFloat(Property p) { return (float)number(get(p)).getNumeric(); }
  public double getDouble(Property p) { return number(get(p)).getNumeric(); }
  public String getString(Property p) { BValue v = get(p); return v instanceof BString ? ((BString)v).getString() : v == null ? null : v.toString(); }
  public BEnum getEnum(Property p) { return (BEnum)get(p); }

  private static BINumeric number(BValue v)
  {
    if (v instanceof BINumeric) return (BINumeric)v;
    throw new ClassCastException("not numeric: " + v);
  }

////////////////////////////////////////////////////////////////
// Set
////////////////////////////////////////////////////////////////

  public void set(String name, BValue value) { set(name, value, null); }

  public void set(String name, BValue value, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    set(p, value, cx);
  }

  public void set(Property prop, BValue value) { set(prop, value, null); }

  public void set(Property prop, BValue value, Context cx)
  {
    prop = effective(prop);
    if (value == null) throw new NullPointerException("value of " + prop);
    BValue old;
    synchronized (slotLock)
    {
      old = get(prop);
      if (old == value) return;
      if (old instanceof BSimple && value instanceof BSimple && old.equals(value)) return;
      // Unlike the framework, which throws for a complex value already parented elsewhere, this
      // stub quietly sets a copy of it.
      if (value instanceof BComplex)
      {
        BComplex c = (BComplex)value;
        // a value held elsewhere, or the shared default of a frozen slot, goes in as a copy
        if ((c.parent != null && c.parent != this) || c.slotDefault) value = c = (BComplex)c.newCopy();
        adopt(c, prop);
      }
      values.put(prop, value);
    }
    if (old instanceof BComplex && old != value) ((BComplex)old).orphan();
    propertyChanged(prop, old, value, cx);
  }

  public void setBoolean(Property p, boolean v) { setBoolean(p, v, null); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v) { setInt(p, v, null); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v) { setLong(p, v, null); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setFloat(Property p, float v) { setFloat(p, v, null); }
  public void setFloat(Property p, float v, Context cx) { set(p, BFloat.make(v), cx); }
  public void setDouble(Property p, double v) { setDouble(p, v, null); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setString(Property p, String v) { setString(p, v, null); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  /** Callback after a property of this complex changed. */
  public void changed(Property property, Context cx) {}

  /** Handles a changed property: the callback, then (struct) the parent, (component) events and links. */
  void propertyChanged(Property prop, BValue old, BValue value, Context cx)
  {
    try { changed(prop, cx); }
    catch (RuntimeException e) { SysLog.error(this, e); }
    BComplex p = parent;
    if (p != null && propInParent != null) p.propertyChanged(propInParent, this, this, cx);
  }

  void adopt(BComplex child, Property prop)
  {
    child.parent = this;
    child.propInParent = prop;
  }

  void orphan()
  {
    parent = null;
    propInParent = null;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /** Deep copy: a new instance of the same class with copies of all property values. */
  public BValue newCopy()
  {
    BComplex copy = (BComplex)getType0().getInstance();
    copy.copyValuesFrom(this);
    return copy;
  }

  /** Sets each frozen property of this complex from the other's value. */
  public void copyFrom(BComplex from)
  {
    for (Property p : from.getFrozenPropertiesArray())
    {
      Property mine = getProperty(p.getName());
      if (mine != null && !mine.isDynamic()) set(mine, from.get(p).newCopy(), null);
    }
  }

  void copyValuesFrom(BComplex from)
  {
    synchronized (from.slotLock)
    {
      for (Map.Entry<Property, BValue> e : from.values.entrySet())
      {
        if (e.getKey().isDynamic()) continue;
        BValue v = e.getValue().newCopy();
        if (v instanceof BComplex) adopt((BComplex)v, e.getKey());
        values.put(e.getKey(), v);
      }
      if (from.flagOverrides != null) flagOverrides = new IdentityHashMap<>(from.flagOverrides);
      if (from.dynamic != null)
      {
        for (Slot s : from.dynamic.values())
        {
          if (!(s instanceof Property)) continue;
          Property p = (Property)s;
          BValue v = from.values.get(p);
          if (v == null) continue;
          Property np = new Property(p.flags, p.defaultValue, p.facets, null, p.name);
          addDynamic(np, v.newCopy());
        }
      }
    }
  }

  /** Puts a dynamic property and its value in place (no callbacks). */
  void addDynamic(Property p, BValue value)
  {
    synchronized (slotLock)
    {
      if (dynamic == null) dynamic = new LinkedHashMap<>();
      dynamic.put(p.name, p);
      if (value instanceof BComplex) adopt((BComplex)value, p);
      values.put(p, value);
    }
  }

  /** Removes a dynamic slot and its value (no callbacks); returns the old value. */
  BValue removeDynamic(Slot s)
  {
    synchronized (slotLock)
    {
      if (dynamic == null || dynamic.get(s.getName()) != s) return null;
      dynamic.remove(s.getName());
      return values.remove(s);
    }
  }

  void renameDynamic(Slot s, String newName)
  {
    synchronized (slotLock)
    {
      LinkedHashMap<String, Slot> copy = new LinkedHashMap<>();
      for (Map.Entry<String, Slot> e : dynamic.entrySet())
      {
        if (e.getValue() == s) copy.put(newName, s); else copy.put(e.getKey(), e.getValue());
      }
      dynamic = copy;
      s.name = newName;
    }
  }

  boolean hasDynamic(String name) { synchronized (slotLock) { return dynamic != null && dynamic.containsKey(name); } }

  /** Values set on this instance (complex defaults are created on first get). */
  List<BValue> currentValues()
  {
    List<BValue> list = new ArrayList<>();
    for (Property p : getPropertiesArray()) list.add(get(p));
    return Collections.unmodifiableList(list);
  }

  public boolean equivalent(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof BComplex) || o.getClass() != getClass()) return false;
    BComplex other = (BComplex)o;
    Property[] mine = getPropertiesArray();
    if (mine.length != other.getPropertiesArray().length) return false;
    for (Property p : mine)
    {
      BValue ov = other.get(p.getName());
      BValue v = get(p);
      if (ov == null || !v.equivalent(ov)) return false;
    }
    return true;
  }

  Type getType0() { return Sys.loadType(getClass()); }

  /** A frozen property of a super class redeclared (same name) by a subclass stands for the subclass's one. */
  private Property effective(Property p)
  {
    if (p.declaringClass == null || p.declaringClass == getClass()) return p;
    String n = p.name;
    if (n == null) n = p.getName();
    if (n == null) return p;
    Slot s = getType0().getFrozenSlot(n);
    return s instanceof Property ? (Property)s : p;
  }

  private final Map<Property, BValue> values = new java.util.concurrent.ConcurrentHashMap<>();
  /** Guards the slot tables; not this object's monitor, which the components' own synchronized code holds. */
  private final Object slotLock = new Object();
  private LinkedHashMap<String, Slot> dynamic;
  private Map<Slot, Integer> flagOverrides;
  BComplex parent;
  Property propInParent;
  /** True for the default value object of a frozen property (shared, never parented). */
  boolean slotDefault;
}
