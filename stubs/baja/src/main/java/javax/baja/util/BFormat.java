// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import java.lang.reflect.Method;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Text with %path% fields filled from an object: a path is dotted names, each "parent", a
 * property name or a getter (getName() or getName(Context)); "%%" is a percent sign.
 */
public final class BFormat
  extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");
  public static final Type TYPE = Sys.loadType(BFormat.class);

  public static BFormat make(String pattern) { return pattern == null || pattern.isEmpty() ? DEFAULT : new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String getFormat() { return pattern; }

  public String format(Object obj) { return format(obj, null); }

  public String format(Object obj, Context cx)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int a = pattern.indexOf('%', i);
      int b = a < 0 ? -1 : pattern.indexOf('%', a + 1);
      if (a < 0 || b < 0) { sb.append(pattern.substring(i)); break; }
      sb.append(pattern, i, a);
      String path = pattern.substring(a + 1, b);
      if (path.isEmpty()) sb.append('%');
      else
      {
        Object v = eval(obj, path, cx);
        sb.append(v instanceof BObject ? ((BObject)v).toString(cx) : String.valueOf(v));
      }
      i = b + 1;
    }
    return sb.toString();
  }

  private static Object eval(Object o, String path, Context cx)
  {
    for (String name : path.split("\\."))
    {
      if (o == null) return null;
      if (name.equals("parent") && o instanceof BComplex) { o = ((BComplex)o).getParent(); continue; }
      if (o instanceof BComplex)
      {
        Property p = ((BComplex)o).getProperty(name);
        if (p != null) { o = ((BComplex)o).get(p); continue; }
      }
      Object next = null;
      String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (String m : new String[] { "get" + cap, "is" + cap, name })
      {
        try
        {
          Method method = o.getClass().getMethod(m);
          next = method.invoke(o);
          break;
        }
        catch (Exception e) { /* try next */ }
        try
        {
          Method method = o.getClass().getMethod(m, Context.class);
          next = method.invoke(o, cx);
          break;
        }
        catch (Exception e) { /* try next */ }
      }
      o = next;
    }
    return o;
  }

  public String encodeToString() { return pattern; }
  public BObject decodeFromString(String s) { return make(s); }

  private final String pattern;
}
