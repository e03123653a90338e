// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.datatypes;

import java.util.StringTokenizer;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A device address: network number, address type (0 unknown, 1 ethernet, 2 IP, 3 MS/TP) and MAC
 * address bytes. An IP MAC is the 4 address bytes and the 2 port bytes, written "a.b.c.d:port";
 * an ethernet MAC is written in hex "aa:bb:..", others in decimal "a.b..".
 */
public class BBacnetAddress
  extends BStruct
{
  public static final int UNKNOWN = 0, ETHERNET = 1, IP = 2, MSTP = 3;

  public static final Property networkNumber = newProperty(0, 0, null);
  public int getNetworkNumber() { return getInt(networkNumber); }
  public void setNetworkNumber(int v) { setInt(networkNumber, v, null); }

  public static final Property addressType = newProperty(0, UNKNOWN, null);
  public int getAddressType() { return getInt(addressType); }
  public void setAddressType(int v) { setInt(addressType, v, null); }

  public static final Property macAddress = newProperty(0, BBacnetOctetString.DEFAULT, null);
  public BBacnetOctetString getMacAddress() { return (BBacnetOctetString)get(macAddress); }
  public void setMacAddress(BBacnetOctetString v) { set(macAddress, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAddress.class);

  public BBacnetAddress() {}

  public BBacnetAddress(int networkNumber, BBacnetOctetString mac)
  {
    setNetworkNumber(networkNumber);
    setMacAddress(mac);
  }

  public static String bytesToString(int addressType, byte[] b)
  {
    if (b == null) return "";
    StringBuilder s = new StringBuilder();
    if (addressType == IP && b.length == 6)
    {
      for (int i = 0; i < 4; i++) { if (i > 0) s.append('.'); s.append(b[i] & 0xff); }
      return s.append(':').append(((b[4] & 0xff) << 8) | (b[5] & 0xff)).toString();
    }
    for (int i = 0; i < b.length; i++)
    {
      if (i > 0) s.append(addressType == ETHERNET ? ':' : '.');
      s.append(addressType == ETHERNET ? String.format("%02x", b[i] & 0xff) : String.valueOf(b[i] & 0xff));
    }
    return s.toString();
  }

  /** Parses count tokens (separated by '.', ':' or ' ') of the written address. */
  public static byte[] stringToBytes(int addressType, int count, String s)
  {
    StringTokenizer t = new StringTokenizer(s, ".: ");
    int n = Math.min(count, t.countTokens());
    boolean ipWithPort = addressType == IP && n == 5;
    byte[] b = new byte[ipWithPort ? 6 : n];
    for (int i = 0; i < n; i++)
    {
      String tok = t.nextToken();
      int v = Integer.parseInt(tok, addressType == ETHERNET ? 16 : 10);
      if (ipWithPort && i == 4) { b[4] = (byte)(v >> 8); b[5] = (byte)v; }
      else b[i] = (byte)v;
    }
    return b;
  }
}
