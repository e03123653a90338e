// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

/**
 * The framework type of a class: named "module:Name" (class name without its leading B).
 * Holds the frozen slots of the class, found lazily from its static Slot fields.
 */
public final class Type
{
  Type(Class<?> cls, String moduleName, String typeName)
  {
    this.cls = cls;
    this.moduleName = moduleName;
    this.typeName = typeName;
  }

  public String getModuleName() { return moduleName; }
  public String getTypeName() { return typeName; }
  public Class<?> getTypeClass() { return cls; }
  public String getTypeClassName() { return cls.getName(); }

  public BModule getModule() { return BModule.make(moduleName); }

  public BTypeSpec getTypeSpec() { return BTypeSpec.make(moduleName, typeName); }

  public TypeInfo getTypeInfo() { return new TypeInfo(this); }

  public Type getSuperType()
  {
    Class<?> sup = cls.getSuperclass();
    return (sup == null || !BObject.class.isAssignableFrom(sup)) ? null : Sys.loadType(sup);
  }

  public Type[] getInterfaces()
  {
    List<Type> list = new ArrayList<>();
    for (Class<?> i : cls.getInterfaces()) if (BInterface.class.isAssignableFrom(i) || BIObject.class.isAssignableFrom(i)) list.add(Sys.loadType(i));
    return list.toArray(new Type[0]);
  }

  /** True if this type is the given type or extends/implements it. */
  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }

  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()) || cls.isInterface(); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(cls); }
  public boolean isComplex() { return BComplex.class.isAssignableFrom(cls); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(cls); }
  public boolean isStruct() { return BStruct.class.isAssignableFrom(cls); }

  /** True if the other name is "module:Name" of this type. */
  public boolean equalsName(String name) { return toString().equals(name); }

  /** A new instance: the DEFAULT of a simple, else a new object made by the no-argument constructor. */
  public BObject getInstance()
  {
    try
    {
      if (isSimple())
      {
        Field f = cls.getField("DEFAULT");
        return (BObject)f.get(null);
      }
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Cannot make instance of " + this, e);
    }
  }

  public String toString() { return moduleName + ":" + typeName; }

  public boolean equals(Object o) { return o instanceof Type && ((Type)o).cls == cls; }
  public int hashCode() { return cls.hashCode(); }

////////////////////////////////////////////////////////////////
// Frozen slots
////////////////////////////////////////////////////////////////

  /** Frozen slots of this type in declaration order (super class slots first). */
  public List<Slot> getFrozenSlots()
  {
    List<Slot> s = frozen;
    if (s == null)
    {
      s = computeSlots();
    }
    return s;
  }

  public Slot getFrozenSlot(String name)
  {
    Map<String, Slot> m = frozenByName;
    if (m != null) return m.get(name);
    for (Slot s : getFrozenSlots()) if (s.getName().equals(name)) return s;
    return null;
  }

  void resolveSlotNames() { getFrozenSlots(); }

  private synchronized List<Slot> computeSlots()
  {
    if (frozen != null) return frozen;
    List<Slot> list = new ArrayList<>();
    Type sup = getSuperType();
    if (sup != null) list.addAll(sup.getFrozenSlots());
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      Slot slot;
      try
      {
        f.setAccessible(true);
        slot = (Slot)f.get(null);
      }
      catch (Exception e) { continue; }
      if (slot == null) { complete = false; continue; }
      if (slot.declaringClass != cls) continue; // an alias of another class's slot
      if (slot.name == null) slot.name = f.getName();
      boolean replaced = false;
      for (int i = 0; i < list.size(); i++)
      {
        if (list.get(i).getName().equals(slot.name)) { list.set(i, slot); replaced = true; break; }
      }
      if (!replaced) list.add(slot);
      if (slot instanceof Action) ((Action)slot).returnType = findReturnType(slot.name);
    }
    List<Slot> result = Collections.unmodifiableList(list);
    // while the class is still being initialised some fields are null: do not keep a partial table
    if (complete)
    {
      Map<String, Slot> m = new java.util.HashMap<>();
      for (Slot s : list) m.put(s.name, s);
      frozenByName = m;
      frozen = result;
    }
    return result;
  }

  private Type findReturnType(String actionName)
  {
    String m = "do" + Character.toUpperCase(actionName.charAt(0)) + actionName.substring(1);
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      for (Method method : c.getDeclaredMethods())
      {
        if (method.getName().equals(m) && BObject.class.isAssignableFrom(method.getReturnType()))
          return Sys.loadType(method.getReturnType());
      }
    }
    return null;
  }

  final Class<?> cls;
  final String moduleName;
  final String typeName;
  private volatile List<Slot> frozen;
  private volatile Map<String, Slot> frozenByName;
  static final Map<String, Type> byName = new LinkedHashMap<>();
}
