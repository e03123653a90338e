// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Names a type as "module:Name". */
public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("", "");
  public static final BTypeSpec DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  public static BTypeSpec make(String moduleName, String typeName) { return new BTypeSpec(moduleName, typeName); }

  public static BTypeSpec make(String spec)
  {
    if (spec == null || spec.isEmpty() || spec.equals("null")) return NULL;
    int c = spec.indexOf(':');
    return c < 0 ? new BTypeSpec("", spec) : new BTypeSpec(spec.substring(0, c), spec.substring(c + 1));
  }

  public static BTypeSpec make(Type type) { return make(type.getModuleName(), type.getTypeName()); }

  private BTypeSpec(String moduleName, String typeName)
  {
    this.moduleName = moduleName;
    this.typeName = typeName;
  }

  public boolean isNull() { return typeName.isEmpty(); }
  public String getModuleName() { return moduleName; }
  public String getTypeName() { return typeName; }

  public TypeInfo getTypeInfo() { return Sys.getType(toString()).getTypeInfo(); }

  public Type getResolvedType() { return Sys.getType(toString()); }

  public BObject getInstance() { return getResolvedType().getInstance(); }

  public String encodeToString() { return isNull() ? "null" : moduleName + ":" + typeName; }
  public BObject decodeFromString(String s) { return make(s); }

  public String toString(Context cx) { return encodeToString(); }
  public String toString() { return encodeToString(); }

  private final String moduleName;
  private final String typeName;
}
