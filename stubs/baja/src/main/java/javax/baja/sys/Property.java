// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A slot holding a value, with flags, a default value and facets. */
public class Property
  extends Slot
{
  Property(int flags, BValue defaultValue, BFacets facets, Class<?> declaringClass, String name)
  {
    super(flags, facets, declaringClass, name);
    this.defaultValue = defaultValue;
  }

  public boolean isProperty() { return true; }

  public BValue getDefaultValue() { return defaultValue; }

  /** Type of the default value. */
  public Type getType() { return defaultValue == null ? BValue.TYPE : defaultValue.getType(); }

  /** Type id: the kind of primitive this property stores. */
  public int getTypeAccess()
  {
    if (defaultValue instanceof BBoolean) return BOOLEAN;
    if (defaultValue instanceof BInteger) return INT;
    if (defaultValue instanceof BLong) return LONG;
    if (defaultValue instanceof BFloat) return FLOAT;
    if (defaultValue instanceof BDouble) return DOUBLE;
    if (defaultValue instanceof BString) return STRING;
    return OBJECT;
  }

  public static final int OBJECT = 0, BOOLEAN = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, STRING = 6;

  final BValue defaultValue;
}
