// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Base of the boxed numbers. */
public abstract class BNumber
  extends BSimple
  implements BINumeric, BIDataValue
{
  public static final Type TYPE = Sys.loadType(BNumber.class);

  public int getInt() { return (int)getNumeric(); }
  public long getLong() { return (long)getNumeric(); }
  public float getFloat() { return (float)getNumeric(); }
  public double getDouble() { return getNumeric(); }
}
