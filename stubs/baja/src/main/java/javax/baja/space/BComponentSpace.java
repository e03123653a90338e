// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The space of components under one root (the station): hands out handles and finds components by handle or path. */
public class BComponentSpace
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

  public BComponentSpace(BComponent root) { this.root = root; }

  public BComponent getRootComponent() { return root; }

  public BHost getHost() { return BHost.LOCAL; }

  public BOrd getNavOrd() { return BOrd.make("station:"); }

  /** Next free handle (hex text). */
  public String nextHandle() { return Integer.toHexString(handles.incrementAndGet()); }

  public void register(BComponent c) { byHandle.put(String.valueOf(c.getHandle()), c); }

  public void unregister(BComponent c) { byHandle.remove(String.valueOf(c.getHandle())); }

  /** Mounted component with the handle, or null. */
  public BComponent findByHandle(Object handle) { return handle == null ? null : byHandle.get(handle.toString()); }

  /** Component at a slot path ("/a/b" or "slot:/a/b"), or null. */
  public BComponent findBySlotPath(String path)
  {
    if (path.startsWith("slot:")) path = path.substring(5);
    BComponent c = root;
    for (String part : path.split("/"))
    {
      if (part.isEmpty()) continue;
      Object v = c.get(part);
      if (!(v instanceof BComponent)) return null;
      c = (BComponent)v;
    }
    return c;
  }

  public String toString() { return "station:"; }

  private final BComponent root;
  private final AtomicInteger handles = new AtomicInteger();
  private final Map<String, BComponent> byHandle = new ConcurrentHashMap<>();
}
