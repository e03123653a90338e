// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Immutable value type, encoded as a string. */
public abstract class BSimple
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public BValue newCopy() { return this; }

  public abstract String encodeToString() throws java.io.IOException;

  public abstract BObject decodeFromString(String s) throws java.io.IOException;

  public void encode(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(encodeToString()); }

  public BObject decode(java.io.DataInput in) throws java.io.IOException { return decodeFromString(in.readUTF()); }

  public String toString(Context cx)
  {
    try { return encodeToString(); } catch (java.io.IOException e) { return super.toString(); }
  }

  public String toString()
  {
    try { return encodeToString(); } catch (java.io.IOException e) { return super.toString(); }
  }

  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    return toString().equals(o.toString());
  }

  public int hashCode() { return toString().hashCode(); }
}
