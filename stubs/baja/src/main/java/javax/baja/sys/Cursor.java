// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Iterates over objects: next() moves on and says whether there is one, get() returns it. */
public interface Cursor<T>
{
  boolean next();

  T get();

  default Context getContext() { return null; }

  default void close() {}
}
