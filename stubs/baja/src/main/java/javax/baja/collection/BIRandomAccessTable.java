// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.collection;

/** A table whose rows can be read by index. */
public interface BIRandomAccessTable<T>
  extends BITable<T>
{
  int size();

  Row<T> get(int index);
}
