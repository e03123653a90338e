// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object identifier: object type and instance number, packed as one 32 bit id (type in the
 * upper 10 bits, instance in the lower 22).
 */
public final class BBacnetObjectIdentifier
  extends BSimple
{
  public static final int MAX_INSTANCE = 0x3FFFFF;

  public static final BBacnetObjectIdentifier DEFAULT = new BBacnetObjectIdentifier(0, 0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifier.class);

  public static BBacnetObjectIdentifier make(int objectType, int instanceNumber) { return new BBacnetObjectIdentifier(objectType, instanceNumber); }

  /** From the packed id. */
  public static BBacnetObjectIdentifier makeId(int id) { return new BBacnetObjectIdentifier((id >>> 22) & 0x3FF, id & MAX_INSTANCE); }

  private BBacnetObjectIdentifier(int t, int i) { objectType = t; instanceNumber = i; }

  public int getObjectType() { return objectType; }

  public int getInstanceNumber() { return instanceNumber; }

  public int getId() { return (objectType << 22) | (instanceNumber & MAX_INSTANCE); }

  public boolean equals(Object o) { return o instanceof BBacnetObjectIdentifier && ((BBacnetObjectIdentifier)o).getId() == getId(); }

  public int hashCode() { return getId(); }

  public String encodeToString() { return objectType + ":" + instanceNumber; }

  public BObject decodeFromString(String s)
  {
    int c = s.indexOf(':');
    return make(Integer.parseInt(s.substring(0, c).trim()), Integer.parseInt(s.substring(c + 1).trim()));
  }

  public String toString() { return encodeToString(); }

  private final int objectType;
  private final int instanceNumber;
}
