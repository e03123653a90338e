// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/**
 * A named member of a complex: a Property, Action or Topic. Frozen slots are declared as
 * static final fields (their name is the field name, found lazily by reflection); dynamic slots
 * are added to one instance at run time.
 */
public abstract class Slot
{
  Slot(int flags, BFacets facets, Class<?> declaringClass, String name)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.declaringClass = declaringClass;
    this.name = name;
  }

  public String getName()
  {
    if (name == null && declaringClass != null) Sys.loadType(declaringClass).resolveSlotNames();
    return name;
  }

  public String getDisplayName(Context cx) { return getName(); }

  public int getDefaultFlags() { return flags; }

  /** Flags of a frozen slot are those declared; per-instance changes are kept by the complex. */
  public int getFlags() { return flags; }

  public BFacets getFacets() { return facets; }

  public boolean isFrozen() { return declaringClass != null; }
  public boolean isDynamic() { return declaringClass == null; }

  public Type getDeclaringType() { return declaringClass == null ? null : Sys.loadType(declaringClass); }

  public boolean isProperty() { return false; }
  public boolean isAction() { return false; }
  public boolean isTopic() { return false; }

  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }

  public String toString() { return getName(); }

  int flags;
  BFacets facets;
  final Class<?> declaringClass;
  String name;
}
