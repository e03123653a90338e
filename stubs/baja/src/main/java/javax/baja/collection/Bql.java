// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.naming.SyntaxException;

/**
 * The query forms the station module runs, answered over the subtree of the base component
 * (the base itself, its components and the structs they hold, such as links):
 * <pre>
 *   select [* | COUNT(*) | path, path...] from module:Type [where condition]
 * </pre>
 * Conditions: path op literal with op one of = != &lt;&gt; &lt; &gt; &lt;= &gt;= like, or path in [literal, ...],
 * joined by and / or / not and parentheses. Literals: 'text', numbers, true, false, null, and enum tags written
 * module:EnumType.tag. A path is dotted names: each name is a property, a facet key, or a
 * getter (getName()/isName()/name()). Without a column list the columns are slotPathOrd and
 * the frozen properties of the type; COUNT(*) gives one row with column "count".
 */
public final class Bql
{
  public static BTable<BObject> query(BComponent base, String bql)
  {
    return new Bql(bql).run(base);
  }

  private Bql(String text)
  {
    this.tokens = tokenize(text);
  }

  private BTable<BObject> run(BComponent base)
  {
    expect("select");
    List<String> columns = new ArrayList<>();
    boolean count = false;
    while (!peekIs("from"))
    {
      String t = next();
      if (t.equals(",")) continue;
      if (t.equalsIgnoreCase("count"))
      {
        expect("("); expect("*"); expect(")");
        count = true;
        continue;
      }
      if (t.equals("*")) continue;
      columns.add(t);
    }
    expect("from");
    Type type = Sys.getType(next());
    Node where = null;
    if (pos < tokens.size() && peekIs("where")) { next(); where = parseOr(); }
    if (pos < tokens.size()) throw new SyntaxException("unexpected '" + tokens.get(pos) + "' in bql");

    List<BObject> found = new ArrayList<>();
    collect(base, type, where, found);

    if (count)
    {
      List<Column> cols = new ArrayList<>();
      cols.add(new Column("count"));
      List<Row<BObject>> rows = new ArrayList<>();
      BInteger n = BInteger.make(found.size());
      rows.add(new SimpleRow(n, cols, new BObject[] { n }));
      return new BTable<>(new ColumnList(cols), rows);
    }
    if (columns.isEmpty())
    {
      columns.add("slotPathOrd");
      for (javax.baja.sys.Slot s : type.getFrozenSlots()) if (s.isProperty()) columns.add(s.getName());
    }
    List<Column> cols = new ArrayList<>();
    for (String c : columns) cols.add(new Column(c));
    List<Row<BObject>> rows = new ArrayList<>();
    for (BObject o : found) rows.add(new PathRow(o, cols));
    return new BTable<>(new ColumnList(cols), rows);
  }

  private static void collect(BComplex c, Type type, Node where, List<BObject> found)
  {
    if (type.getTypeClass().isInstance(c) && (where == null || where.test(c))) found.add(c);
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v instanceof BComplex) collect((BComplex)v, type, where, found);
    }
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  private static final class PathRow
    implements Row<BObject>
  {
    PathRow(BObject obj, List<Column> cols) { this.obj = obj; }
    public BObject rowObject() { return obj; }
    public BObject cell(Column column) { return column == null ? null : toB(eval(obj, column.getName())); }
    private final BObject obj;
  }

  private static final class SimpleRow
    implements Row<BObject>
  {
    SimpleRow(BObject obj, List<Column> cols, BObject[] cells) { this.obj = obj; this.cols = cols; this.cells = cells; }
    public BObject rowObject() { return obj; }
    public BObject cell(Column column) { int i = cols.indexOf(column); return i < 0 ? null : cells[i]; }
    private final BObject obj;
    private final List<Column> cols;
    private final BObject[] cells;
  }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  /** Value of a dotted path from an object (null when a step is missing). */
  static Object eval(Object o, String path)
  {
    for (String name : path.split("\\."))
    {
      if (o == null) return null;
      o = step(o, name);
    }
    return o;
  }

  private static Object step(Object o, String name)
  {
    if (o instanceof BComplex)
    {
      Property p = ((BComplex)o).getProperty(name);
      if (p != null) return ((BComplex)o).get(p);
    }
    if (o instanceof BFacets)
    {
      BObject v = ((BFacets)o).get(name);
      if (v != null) return v;
    }
    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String m : new String[] { "get" + cap, "is" + cap, name })
    {
      try
      {
        Method method = o.getClass().getMethod(m);
        return method.invoke(o);
      }
      catch (NoSuchMethodException e) { /* try next */ }
      catch (Exception e) { return null; }
    }
    return null;
  }

  static BObject toB(Object o)
  {
    if (o == null || o instanceof BObject) return (BObject)o;
    if (o instanceof Boolean) return BBoolean.make((Boolean)o);
    if (o instanceof Integer || o instanceof Short || o instanceof Byte) return BInteger.make(((Number)o).intValue());
    if (o instanceof Number) return BDouble.make(((Number)o).doubleValue());
    return BString.make(o.toString());
  }

  static String text(Object o)
  {
    if (o instanceof BString) return ((BString)o).getString();
    if (o instanceof BEnum) return ((BEnum)o).getTag();
    if (o instanceof BSimple) { try { return ((BSimple)o).encodeToString(); } catch (Exception e) { return o.toString(); } }
    return String.valueOf(o);
  }

////////////////////////////////////////////////////////////////
// Conditions
////////////////////////////////////////////////////////////////

  private interface Node { boolean test(BObject o); }

  private Node parseOr()
  {
    Node left = parseAnd();
    while (pos < tokens.size() && peekIs("or"))
    {
      next();
      Node l = left, r = parseAnd();
      left = o -> l.test(o) || r.test(o);
    }
    return left;
  }

  private Node parseAnd()
  {
    Node left = parseNot();
    while (pos < tokens.size() && peekIs("and"))
    {
      next();
      Node l = left, r = parseNot();
      left = o -> l.test(o) && r.test(o);
    }
    return left;
  }

  private Node parseNot()
  {
    if (peekIs("not")) { next(); Node n = parseNot(); return o -> !n.test(o); }
    if (peekIs("(")) { next(); Node n = parseOr(); expect(")"); return n; }
    String left = next();
    if (pos >= tokens.size() || !isOp(tokens.get(pos)))
    {
      return o -> { Object v = eval(o, left); return v instanceof BIBoolean && ((BIBoolean)v).getBoolean() || Boolean.TRUE.equals(v); };
    }
    String op = next().toLowerCase();
    if (op.equals("in"))
    {
      expect("[");
      List<String> list = new ArrayList<>();
      while (!peekIs("]"))
      {
        String t = next();
        if (!t.equals(",")) list.add(t);
      }
      expect("]");
      return o -> { Object v = eval(o, left); for (String lit : list) if (compare(v, "=", lit)) return true; return false; };
    }
    String right = next();
    return o -> compare(eval(o, left), op, right);
  }

  private static boolean isOp(String t)
  {
    switch (t.toLowerCase()) { case "=": case "!=": case "<>": case "<": case ">": case "<=": case ">=": case "like": case "in": return true; default: return false; }
  }

  private static boolean compare(Object v, String op, String lit)
  {
    Integer c = null;
    if (lit.equalsIgnoreCase("null"))
    {
      boolean isNull = v == null || (v instanceof BObject && ((BObject)v).isNull());
      return op.equals("=") ? isNull : !isNull;
    }
    if (lit.startsWith("'"))
    {
      String s = lit.substring(1, lit.length() - 1);
      String t = v == null ? null : text(v);
      if (op.equals("like")) return t != null && t.matches(s.replace(".", "\\.").replace("*", ".*").replace("%", ".*"));
      c = t == null ? null : t.compareTo(s);
    }
    else if (lit.equalsIgnoreCase("true") || lit.equalsIgnoreCase("false"))
    {
      boolean b = Boolean.parseBoolean(lit.toLowerCase());
      boolean vb = v instanceof BIBoolean ? ((BIBoolean)v).getBoolean() : Boolean.TRUE.equals(v);
      if (v == null) return op.equals("!=") || op.equals("<>");
      c = vb == b ? 0 : 1;
    }
    else if (isNumber(lit))
    {
      double d = Double.parseDouble(lit);
      Double vd = v instanceof BINumeric ? ((BINumeric)v).getNumeric() : v instanceof Number ? ((Number)v).doubleValue() : null;
      if (vd == null) return op.equals("!=") || op.equals("<>");
      c = Double.compare(vd, d);
    }
    else if (lit.indexOf(':') > 0 && lit.lastIndexOf('.') > lit.indexOf(':'))
    {
      String typeSpec = lit.substring(0, lit.lastIndexOf('.'));
      String tag = lit.substring(lit.lastIndexOf('.') + 1);
      Type t = Sys.getType(typeSpec);
      boolean eq = v instanceof BEnum && t.getTypeClass().isInstance(v) && ((BEnum)v).getTag().equals(tag);
      c = eq ? 0 : 1;
    }
    else
    {
      Object other = v == null ? null : text(v);
      c = other == null ? null : ((String)other).compareTo(lit);
    }
    if (c == null) return op.equals("!=") || op.equals("<>");
    switch (op)
    {
      case "=": case "like": return c == 0;
      case "!=": case "<>": return c != 0;
      case "<": return c < 0;
      case ">": return c > 0;
      case "<=": return c <= 0;
      case ">=": return c >= 0;
      default: throw new SyntaxException(op);
    }
  }

  private static boolean isNumber(String s)
  {
    try { Double.parseDouble(s); return !s.isEmpty() && (Character.isDigit(s.charAt(0)) || s.charAt(0) == '-' || s.charAt(0) == '.'); }
    catch (NumberFormatException e) { return false; }
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  private static List<String> tokenize(String s)
  {
    List<String> list = new ArrayList<>();
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (c == '\'')
      {
        int j = s.indexOf('\'', i + 1);
        if (j < 0) throw new SyntaxException("unterminated string in bql: " + s);
        list.add(s.substring(i, j + 1));
        i = j + 1;
        continue;
      }
      if ("(),*[]".indexOf(c) >= 0) { list.add(String.valueOf(c)); i++; continue; }
      if ("=!<>".indexOf(c) >= 0)
      {
        int j = i + 1;
        while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) j++;
        list.add(s.substring(i, j));
        i = j;
        continue;
      }
      int j = i;
      while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),='!<>[]".indexOf(s.charAt(j)) < 0) j++;
      list.add(s.substring(i, j));
      i = j;
    }
    return list;
  }

  private boolean peekIs(String t) { return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t); }

  private String next()
  {
    if (pos >= tokens.size()) throw new SyntaxException("unexpected end of bql");
    return tokens.get(pos++);
  }

  private void expect(String t)
  {
    String n = next();
    if (!n.equalsIgnoreCase(t)) throw new SyntaxException("expected " + t + " but found " + n);
  }

  private final List<String> tokens;
  private int pos;
}
