// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/**
 * A slot that can be invoked. Invoking action "xyz" on a component calls its method
 * doXyz() or doXyz(arg) (found by reflection), unless invoke is overridden.
 */
public class Action
  extends Slot
{
  Action(int flags, BValue defaultArgument, BFacets facets, Class<?> declaringClass, String name)
  {
    super(flags, facets, declaringClass, name);
    this.defaultArgument = defaultArgument;
  }

  public boolean isAction() { return true; }

  /** Default argument (null for actions without a parameter). */
  public BValue getDefaultArgument() { return defaultArgument; }

  public Type getParameterType() { return defaultArgument == null ? null : defaultArgument.getType(); }

  /** Return type, found from the doXxx method of the given class (null if void). */
  public Type getReturnType() { return returnType; }

  public boolean isAsync() { return (flags & Flags.ASYNC) != 0; }

  final BValue defaultArgument;
  Type returnType;
}
