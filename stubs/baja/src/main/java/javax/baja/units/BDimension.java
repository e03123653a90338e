// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.units;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Exponents of the base quantities (meter, kilogram, second, ampere, kelvin, mole, candela, dollar). */
public final class BDimension
  extends BSimple
{
  public static final BDimension DEFAULT = new BDimension(new int[8]);
  public static final BDimension NULL = DEFAULT;
  public static final Type TYPE = Sys.loadType(BDimension.class);

  /** Exponents in the order m, kg, s, A, K, mol, cd, $. */
  public static BDimension make(int[] exponents)
  {
    int[] e = new int[8];
    System.arraycopy(exponents, 0, e, 0, Math.min(8, exponents.length));
    return new BDimension(e);
  }

  private BDimension(int[] e) { this.e = e; }

  public int getMeter() { return e[0]; }
  public int getKilogram() { return e[1]; }
  public int getSecond() { return e[2]; }
  public int getAmpere() { return e[3]; }
  public int getKelvin() { return e[4]; }
  public int getMole() { return e[5]; }
  public int getCandela() { return e[6]; }
  public int getDollar() { return e[7]; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder("(");
    String[] n = { "m", "kg", "s", "A", "K", "mol", "cd", "$" };
    for (int i = 0; i < 8; i++) if (e[i] != 0) { if (sb.length() > 1) sb.append(' '); sb.append(n[i]).append(e[i] == 1 ? "" : String.valueOf(e[i])); }
    return sb.append(')').toString();
  }

  public BObject decodeFromString(String s)
  {
    String[] n = { "m", "kg", "s", "A", "K", "mol", "cd", "$" };
    int[] x = new int[8];
    for (String part : s.replace("(", "").replace(")", "").trim().split(" "))
    {
      if (part.isEmpty()) continue;
      for (int i = n.length - 1; i >= 0; i--)
      {
        if (part.startsWith(n[i]) && (part.length() == n[i].length() || part.substring(n[i].length()).matches("-?\\d+")))
        {
          x[i] = part.length() == n[i].length() ? 1 : Integer.parseInt(part.substring(n[i].length()));
          break;
        }
      }
    }
    return make(x);
  }

  public boolean equals(Object o) { return o instanceof BDimension && java.util.Arrays.equals(((BDimension)o).e, e); }
  public int hashCode() { return java.util.Arrays.hashCode(e); }

  private final int[] e;
}
