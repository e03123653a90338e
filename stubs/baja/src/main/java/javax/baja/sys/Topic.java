// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A slot on which a component fires events; links from a topic invoke the target action. */
public class Topic
  extends Slot
{
  Topic(int flags, Type eventType, BFacets facets, Class<?> declaringClass, String name)
  {
    super(flags, facets, declaringClass, name);
    this.eventType = eventType;
  }

  public boolean isTopic() { return true; }

  public Type getEventType() { return eventType; }

  final Type eventType;
}
