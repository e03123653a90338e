// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;

/**
 * A node of the station tree. Child components sit in properties (frozen or dynamic). A component
 * is mounted once it is under the root of a component space (it then has a handle and a slot path)
 * and running once started.
 * <p>
 * Lifecycle: when a tree is started, each component gets started() (parent before children);
 * when the station has started them all it calls stationStarted() on each, then atSteadyState().
 * A component added under a running parent is started at once; a removed one is stopped
 * (children first). Around an add the parent is asked checkAdd and isChildLegal, the child
 * isParentLegal; afterwards the parent gets added(), after a remove removed(), after a rename renamed().
 * <p>
 * Actions: invoke(action, arg, cx) calls the method doName(), doName(arg) or doName(arg, cx).
 */
public class BComponent
  extends BComplex
{
  public static final Type TYPE = Sys.loadType(BComponent.class);

  public BComponent() {}

////////////////////////////////////////////////////////////////
// Lifecycle callbacks
////////////////////////////////////////////////////////////////

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void stationStarted() throws Exception {}
  public void atSteadyState() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void clockChanged(BRelTime shift) throws Exception {}

  public void added(Property property, Context cx) {}
  public void removed(Property property, BValue oldValue, Context cx) {}
  public void renamed(Property property, String oldName, Context cx) {}

  /** Called on the parent before a dynamic property is added; may throw to refuse it. */
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}
  public void checkRemove(Property property, Context cx) {}
  public void checkRename(Property property, String newName, Context cx) {}

  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  public void subscribed() {}
  public void unsubscribed() {}

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComponent getParent() { return (BComponent)parent; }

  public BComponentSpace getComponentSpace() { return space; }

  public boolean isMounted() { return space != null; }

  public boolean isRunning() { return running; }

  public Object getHandle() { return handle; }

  /** Child components in slot order. */
  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  /** Values of this component's properties that are instances of the class, in slot order. */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (cls.isInstance(v)) list.add((T)v);
    }
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  /** Path from the space root, or null if not mounted. */
  public SlotPath getSlotPath()
  {
    if (space == null) return null;
    List<String> names = new ArrayList<>();
    for (BComplex c = this; c.parent != null; c = c.parent) names.add(0, c.getName());
    return new SlotPath(names.toArray(new String[0]));
  }

  /** "slot:/a/b", or null if not mounted. */
  public BOrd getSlotPathOrd()
  {
    SlotPath p = getSlotPath();
    return p == null ? null : BOrd.make(p.toString());
  }

  /** "h:handle", or null if not mounted. */
  public BOrd getHandleOrd() { return handle == null ? null : BOrd.make("h:" + handle); }

  /** "station:|slot:/a/b", or null if not mounted. */
  public BOrd getNavOrd()
  {
    SlotPath p = getSlotPath();
    return p == null ? null : BOrd.make("station:|" + p);
  }

  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  public BOrd getOrdInSpace() { return getSlotPathOrd(); }

  public String getNavName() { String n = getName(); return n == null ? "" : n; }

  public String getNavDisplayName(Context cx) { String d = getDisplayName(cx); return d == null ? getNavName() : d; }

  public String getTypeDisplayName(Context cx) { return getType().getTypeName(); }

  public void setDisplayName(Slot slot, javax.baja.util.BFormat displayName, Context cx)
  {
    setDisplayName(slot, displayName == null ? null : displayName.getFormat(), cx);
  }

  public void setDisplayName(Slot slot, String displayName, Context cx)
  {
    Property dn = getProperty("displayNames");
    javax.baja.util.BNameMap map = dn == null ? javax.baja.util.BNameMap.NULL : (javax.baja.util.BNameMap)get(dn);
    map = displayName == null ? javax.baja.util.BNameMap.remove(map, slot.getName())
                              : javax.baja.util.BNameMap.make(map, slot.getName(), javax.baja.util.BFormat.make(displayName));
    if (dn == null) add("displayNames", map, Flags.HIDDEN | Flags.METADATA, null, cx);
    else set(dn, map, cx);
    fireEvent(BComponentEvent.PROPERTY_RENAMED, slot, null, cx);
  }

  /** Loads lazily loaded children (nothing to do in this stand-in). */
  public void lease() {}
  public void lease(int depth) {}

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }
  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, null, cx); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  /**
   * Adds a dynamic property. A null name gets a unique one from the value's type name, a name
   * ending in '?' the first free one of name, name1, name2...; a name already in use throws
   * DuplicateSlotException.
   */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (value == null) throw new NullPointerException("value");
    if (value instanceof BComplex && ((BComplex)value).slotDefault) value = value.newCopy();
    if (value instanceof BComplex && ((BComplex)value).parent != null) throw new IllegalArgumentException("value already parented: " + ((BComplex)value).getName());
    // Unlike the framework, which refuses a name that is not a valid slot name, this stub does not
    // check the name's characters.
    if (name == null) name = uniqueName(Sys.typeNameOf(value.getClass()));
    // "name?" asks for a unique name: name, else name1, name2...
    else if (name.endsWith("?")) name = uniqueName(name.substring(0, name.length() - 1));
    else if (getSlot(name) != null) throw new DuplicateSlotException(name);
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent)value;
      if (!isChildLegal(child)) throw new IllegalChildException(getType() + " cannot hold " + child.getType());
      if (!child.isParentLegal(this)) throw new IllegalParentException(child.getType() + " cannot be placed in " + getType());
    }
    checkAdd(name, value, flags, facets, cx);
    Property p = new Property(flags, value, facets, null, name);
    addDynamic(p, value);
    if (value instanceof BComponent) childAttached((BComponent)value);
    else if (value instanceof BLink && running) ((BLink)value).activate();
    try { added(p, cx); } catch (RuntimeException e) { SysLog.error(this, e); }
    fireEvent(BComponentEvent.PROPERTY_ADDED, p, value, cx);
    return p;
  }

  private String uniqueName(String base)
  {
    if (getSlot(base) == null) return base;
    for (int i = 1; ; i++) if (getSlot(base + i) == null) return base + i;
  }

  public void remove(String name)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    remove(p, null);
  }

  public void remove(Property p) { remove(p, null); }

  /** Removes the dynamic property that holds the value. */
  public void remove(BComplex value)
  {
    if (value == null || value.parent != this) throw new NoSuchSlotException(String.valueOf(value == null ? null : value.getName()));
    remove(value.propInParent, null);
  }

  public void remove(Property p, Context cx)
  {
    if (p == null) throw new NoSuchSlotException("null");
    if (p.isFrozen()) throw new IllegalArgumentException("cannot remove frozen slot " + p.getName());
    checkRemove(p, cx);
    BValue old = get(p);
    if (old instanceof BComponent) ((BComponent)old).detach();
    if (old instanceof BLink) ((BLink)old).deactivate();
    removeDynamic(p);
    if (old instanceof BComplex) ((BComplex)old).orphan();
    try { removed(p, old, cx); } catch (RuntimeException e) { SysLog.error(this, e); }
    fireEvent(BComponentEvent.PROPERTY_REMOVED, p, old, cx);
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }

  public void rename(Property p, String newName, Context cx)
  {
    if (p.isFrozen()) throw new IllegalArgumentException("cannot rename frozen slot " + p.getName());
    if (getSlot(newName) != null) throw new DuplicateSlotException(newName);
    checkRename(p, newName, cx);
    String old = p.getName();
    renameDynamic(p, newName);
    try { renamed(p, old, cx); } catch (RuntimeException e) { SysLog.error(this, e); }
    fireEvent(BComponentEvent.PROPERTY_RENAMED, p, get(p), cx);
  }

  /**
   * Empty in this stub, so slot order and events stay as they were; the framework reorders the
   * dynamic slots.
   */
  public void reorder(Property[] order) {}

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Calls doName(...) for the action; runtime exceptions pass through. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (arg == null) arg = action.getDefaultArgument();
    String m = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    Method method = findDoMethod(getClass(), m, arg);
    if (method == null) throw new NoSuchSlotException("no method " + m + " on " + getClass().getName());
    Class<?>[] pt = method.getParameterTypes();
    Object[] args = new Object[pt.length];
    for (int i = 0; i < pt.length; i++) args[i] = pt[i] == Context.class ? cx : arg;
    try
    {
      method.setAccessible(true);
      Object r = method.invoke(this, args);
      BValue result = r instanceof BValue ? (BValue)r : null;
      fireEvent(BComponentEvent.ACTION_INVOKED, action, arg, cx);
      return result;
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      if (t instanceof Error) throw (Error)t;
      throw new BajaRuntimeException(t);
    }
    catch (IllegalAccessException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private static Method findDoMethod(Class<?> cls, String name, BValue arg)
  {
    Method best = null;
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        if (!m.getName().equals(name) || m.isBridge()) continue;
        Class<?>[] pt = m.getParameterTypes();
        boolean ok = true;
        int nonCx = 0;
        for (Class<?> t : pt)
        {
          if (t == Context.class) continue;
          nonCx++;
          if (arg != null && !t.isInstance(arg)) ok = false;
        }
        if (!ok || nonCx > 1) continue;
        if (best == null || (arg != null && nonCx == 1 && best.getParameterCount() == 0)) best = m;
      }
      if (best != null) return best;
    }
    return null;
  }

  public void fire(Topic topic, BValue event) { fire(topic, event, null); }

  /** Fires the topic: subscribers get a TOPIC_FIRED event and linked actions are invoked. */
  public void fire(Topic topic, BValue event, Context cx)
  {
    fireEvent(BComponentEvent.TOPIC_FIRED, topic, event, cx);
    for (Knob k : knobs) if (k.getSourceSlotName().equals(topic.getName())) k.propagate(event, cx);
  }

////////////////////////////////////////////////////////////////
// Links and knobs
////////////////////////////////////////////////////////////////

  /** Links whose target is this component. */
  public BLink[] getLinks() { return getChildren(BLink.class); }

  /** Links from this component to others (as activated). */
  public Knob[] getKnobs() { return knobs.toArray(new Knob[0]); }

  public Knob[] getKnobs(Slot slot)
  {
    List<Knob> list = new ArrayList<>();
    for (Knob k : knobs) if (k.getSourceSlotName().equals(slot.getName())) list.add(k);
    return list.toArray(new Knob[0]);
  }

  /** A link (not yet added) from the source slot to a slot of this component. */
  public BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    BOrd ord = source.getHandleOrd();
    BLink link = new BLink(ord == null ? BOrd.NULL : ord, sourceSlot.getName(), targetSlot.getName(), true);
    link.source = source;
    return link;
  }

  void addKnob(Knob k) { knobs.add(k); }
  void removeKnob(Knob k) { knobs.remove(k); }

////////////////////////////////////////////////////////////////
// Subscribers
////////////////////////////////////////////////////////////////

  public Subscriber[] getSubscribers() { return subscribers.toArray(new Subscriber[0]); }

  public boolean isSubscribed() { return !subscribers.isEmpty(); }

  void addSubscriber(Subscriber s)
  {
    if (subscribers.contains(s)) return;
    boolean first = subscribers.isEmpty();
    subscribers.add(s);
    if (first) try { subscribed(); } catch (RuntimeException e) { SysLog.error(this, e); }
  }

  void removeSubscriber(Subscriber s)
  {
    if (subscribers.remove(s) && subscribers.isEmpty()) try { unsubscribed(); } catch (RuntimeException e) { SysLog.error(this, e); }
  }

  void fireEvent(int id, Slot slot, BValue value, Context cx)
  {
    if (subscribers.isEmpty()) return;
    BComponentEvent ev = new BComponentEvent(id, this, slot, value, cx);
    for (Subscriber s : subscribers)
    {
      try { s.deliver(ev); } catch (RuntimeException e) { SysLog.error(s, e); }
    }
  }

  void propertyChanged(Property prop, BValue old, BValue value, Context cx)
  {
    try { changed(prop, cx); }
    catch (RuntimeException e) { SysLog.error(this, e); }
    fireEvent(BComponentEvent.PROPERTY_CHANGED, prop, value, cx);
    if (value instanceof BComponent && value != old) childAttached((BComponent)value);
    if (old instanceof BComponent && old != value) ((BComponent)old).detach();
    for (Knob k : knobs) if (k.getSourceSlotName().equals(prop.getName())) k.propagate(value, cx);
  }

////////////////////////////////////////////////////////////////
// Mount and start
////////////////////////////////////////////////////////////////

  private void childAttached(BComponent child)
  {
    if (space != null) child.mount(space);
    if (running) child.start();
  }

  /** Gives this component and its subtree a space and handles. */
  public void mount(BComponentSpace s)
  {
    if (space == s) return;
    space = s;
    if (handle == null) handle = s.nextHandle();
    s.register(this);
    for (BComponent c : getChildComponents()) c.mount(s);
  }

  private void unmount()
  {
    for (BComponent c : getChildComponents()) c.unmount();
    fireEvent(BComponentEvent.COMPONENT_UNMOUNTED, propInParent, this, null);
    if (space != null) space.unregister(this);
    space = null;
  }

  /** Starts this component and its subtree (started() on each, parent first), then activates links. */
  public void start()
  {
    startTree();
    activateLinks();
  }

  private void startTree()
  {
    if (running) return;
    running = true;
    try { started(); } catch (Exception e) { SysLog.error(this, e); }
    for (BComponent c : getChildComponents()) c.startTree();
    try { descendantsStarted(); } catch (Exception e) { SysLog.error(this, e); }
  }

  void activateLinks()
  {
    for (BLink l : getLinks()) l.activate();
    for (BComponent c : getChildComponents()) c.activateLinks();
  }

  /** Stops the subtree (children first, stopped() on each). */
  public void stop()
  {
    if (!running) return;
    for (BComponent c : getChildComponents()) c.stop();
    for (BLink l : getLinks()) l.deactivate();
    running = false;
    try { stopped(); } catch (Exception e) { SysLog.error(this, e); }
  }

  private void detach()
  {
    stop();
    unmount();
  }

  /** Calls stationStarted() then (second pass) atSteadyState() over the subtree. */
  void stationStartedTree()
  {
    try { stationStarted(); } catch (Exception e) { SysLog.error(this, e); }
    for (BComponent c : getChildComponents()) c.stationStartedTree();
  }

  void steadyStateTree()
  {
    try { atSteadyState(); } catch (Exception e) { SysLog.error(this, e); }
    for (BComponent c : getChildComponents()) c.steadyStateTree();
  }

  public String toString(Context cx)
  {
    SlotPath p = getSlotPath();
    return p != null ? p.toString() : getType().toString();
  }

  public String toString() { return toString(null); }

  /** A copy of this component and its subtree (not mounted, no handles). */
  public BValue newCopy()
  {
    BComponent copy = (BComponent)getType0().getInstance();
    copy.copyValuesFrom(this);
    return copy;
  }

  private volatile BComponentSpace space;
  private volatile boolean running;
  private String handle;
  private final List<Knob> knobs = new CopyOnWriteArrayList<>();
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
}
