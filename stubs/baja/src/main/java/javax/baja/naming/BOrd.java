// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object name: queries "scheme:body" joined by '|', resolved left to right. Schemes of this
 * stand-in: local: (no-op), station: (the station's component space), slot: (path from the root,
 * or relative to the current component), h: (handle), service: (Sys.getService by type), bql:
 * (query over the current component's subtree, see Bql). Other schemes can be added with
 * {@link #registerScheme}.
 */
public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrd.class);

  /** Resolves one query against the current object. */
  public interface Scheme
  {
    BObject resolve(BObject current, String body);
  }

  public static void registerScheme(String scheme, Scheme s) { schemes.put(scheme, s); }

  public static BOrd make(String s) { return s == null || s.trim().isEmpty() || s.trim().equals("null") ? NULL : new BOrd(s.trim()); }

  /** The child ord appended to the base ord. */
  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    return new BOrd(base.ord + "|" + child.ord);
  }

  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }

  private BOrd(String ord) { this.ord = ord; }

  public boolean isNull() { return this == NULL || ord.equals("null"); }

  /** The queries of this ord ("scheme:body" each); a bql query takes the rest of the text. */
  public String[] getQueries()
  {
    List<String> list = new ArrayList<>();
    String rest = ord;
    while (!rest.isEmpty())
    {
      String r = rest.trim();
      if (r.startsWith("bql:")) { list.add(r); break; }
      int bar = rest.indexOf('|');
      if (bar < 0) { list.add(r); break; }
      list.add(rest.substring(0, bar).trim());
      rest = rest.substring(bar + 1);
    }
    return list.toArray(new String[0]);
  }

  public OrdTarget resolve() { return resolve(null, null); }

  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new NullOrdException("null ord");
    BObject cur = base;
    for (String q : getQueries())
    {
      int colon = q.indexOf(':');
      if (colon < 0) throw new SyntaxException(q);
      String scheme = q.substring(0, colon);
      String body = q.substring(colon + 1);
      cur = resolveQuery(cur, scheme, body);
      if (cur == null) throw new UnresolvedException(ord);
    }
    return new OrdTarget(this, cur);
  }

  public BObject get() { return resolve().get(); }

  public BObject get(BObject base) { return resolve(base).get(); }

  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  private static BObject resolveQuery(BObject cur, String scheme, String body)
  {
    switch (scheme)
    {
      case "local":
        // In this stub local: gives the station itself when there is no current object, and
        // otherwise leaves the current object as it is. In Niagara, local: resolves to the local
        // host.
        return cur == null ? station() : cur;
      case "station":
        return stationSpace(cur);
      case "slot":
        return resolveSlot(cur, body);
      case "h":
      {
        BComponentSpace space = spaceOf(cur);
        return space == null ? null : space.findByHandle(body.trim());
      }
      case "service":
        return Sys.getService(Sys.getType(body.trim()));
      case "bql":
      {
        BObject c = cur;
        if (c == null || c instanceof BComponentSpace) c = rootOf(c);
        if (!(c instanceof BComponent)) throw new UnresolvedException("bql base is not a component: " + c);
        return javax.baja.collection.Bql.query((BComponent)c, body);
      }
      default:
      {
        // In this stub, schemes other than the built-in ones come only from registerScheme or from
        // the two classes listed in schemeClasses. Niagara finds ord schemes through its type
        // registry.
        Scheme s = schemes.get(scheme);
        if (s == null && schemeClasses.containsKey(scheme))
        {
          // the class that handles the scheme registers it when it is loaded
          try { Class.forName(schemeClasses.get(scheme), true, BOrd.class.getClassLoader()); }
          catch (ClassNotFoundException e) { /* no handler */ }
          s = schemes.get(scheme);
        }
        if (s == null) throw new UnknownSchemeException(scheme);
        return s.resolve(cur, body);
      }
    }
  }

  private static BObject station() { return Sys.getStation(); }

  private static BComponentSpace stationSpace(BObject cur)
  {
    if (cur instanceof BComponentSpace) return (BComponentSpace)cur;
    if (cur instanceof BComponent && ((BComponent)cur).getComponentSpace() != null) return ((BComponent)cur).getComponentSpace();
    return Sys.getStation() == null ? null : Sys.getStation().getComponentSpace();
  }

  private static BComponentSpace spaceOf(BObject cur) { return stationSpace(cur); }

  private static BComponent rootOf(BObject cur)
  {
    BComponentSpace s = stationSpace(cur);
    return s == null ? null : s.getRootComponent();
  }

  private static BObject resolveSlot(BObject cur, String body)
  {
    BComponent c;
    String path = body.trim();
    if (path.startsWith("/") || cur == null || cur instanceof BComponentSpace || !(cur instanceof BComponent)) c = rootOf(cur);
    else c = (BComponent)cur;
    if (c == null) return null;
    BObject o = c;
    for (String part : path.split("/"))
    {
      if (part.isEmpty()) continue;
      if (part.equals("..")) { o = ((javax.baja.sys.BComplex)o).getParent(); continue; }
      if (!(o instanceof javax.baja.sys.BComplex)) return null;
      javax.baja.sys.BComplex cx = (javax.baja.sys.BComplex)o;
      o = cx.get(part);
      if (o == null) o = cx.get(SlotPath.escape(SlotPath.unescape(part)));
      if (o == null) return null;
    }
    return o;
  }

  public String encodeToString() { return ord; }

  public BObject decodeFromString(String s) { return make(s); }

  public String toString(Context cx) { return ord; }

  public String toString() { return ord; }

  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }
  public int hashCode() { return ord.hashCode(); }

  private final String ord;
  private static final Map<String, Scheme> schemes = new ConcurrentHashMap<>();
  private static final Map<String, String> schemeClasses = Map.of(
    "file", "javax.baja.file.BFileSystem",
    "history", "javax.baja.history.BHistoryService");
}
