// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.registry;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/** Description of a type (here: a thin view of the Type). */
public class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public Type getTypeSpecType() { return type; }

  public Type getType() { return type; }

  public String getModuleName() { return type.getModuleName(); }

  public String getTypeName() { return type.getTypeName(); }

  public BTypeSpec getTypeSpec() { return type.getTypeSpec(); }

  public boolean is(TypeInfo other) { return type.is(other.type); }

  public boolean is(Type other) { return type.is(other); }

  public BObject getInstance() { return type.getInstance(); }

  public String toString() { return type.toString(); }

  public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo)o).type.equals(type); }
  public int hashCode() { return type.hashCode(); }

  private final Type type;
}
