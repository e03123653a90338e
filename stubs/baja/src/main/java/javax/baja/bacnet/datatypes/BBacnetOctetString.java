// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An immutable string of bytes (hex encoded as text). */
public final class BBacnetOctetString
  extends BSimple
{
  public static final BBacnetOctetString DEFAULT = new BBacnetOctetString(new byte[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOctetString.class);

  public static BBacnetOctetString make(byte[] bytes) { return new BBacnetOctetString(bytes == null ? new byte[0] : bytes.clone()); }

  private BBacnetOctetString(byte[] b) { this.bytes = b; }

  public byte[] getAddr() { return bytes.clone(); }

  public int length() { return bytes.length; }

  public boolean equals(Object o) { return o instanceof BBacnetOctetString && Arrays.equals(bytes, ((BBacnetOctetString)o).bytes); }

  public int hashCode() { return Arrays.hashCode(bytes); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return new BBacnetOctetString(b);
  }

  public String toString() { return encodeToString(); }

  private final byte[] bytes;
}
