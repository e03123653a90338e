// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Root of all framework objects. */
public abstract class BObject
  implements BIObject
{
  public static final Type TYPE = Sys.loadType(BObject.class);

  /** Each class answers its own TYPE; the default finds it from the class. */
  public Type getType() { return Sys.loadType(getClass()); }

  public BIcon getIcon() { return BIcon.DEFAULT; }

  public boolean isNull() { return false; }

  public String toString(Context cx) { return toString(); }

  public boolean equivalent(Object o) { return equals(o); }

  public BObject asObject() { return this; }
}
