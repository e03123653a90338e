// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An RGB colour; NULL means none. */
public final class BColor
  extends BSimple
{
  public static final BColor NULL = new BColor(-1);
  public static final BColor DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BColor.class);

  public static BColor make(int rgb) { return new BColor(rgb & 0xffffff); }

  public static BColor make(String s) { return s == null || s.equals("null") ? NULL : make(Integer.parseInt(s.replace("#", ""), 16)); }

  private BColor(int rgb) { this.rgb = rgb; }

  public boolean isNull() { return rgb < 0; }

  public int getRgb() { return rgb; }

  /** The RGB value (0 for NULL). */
  public int getRGB() { return rgb < 0 ? 0 : rgb; }

  public String encodeToString() { return rgb < 0 ? "null" : String.format("#%06x", rgb); }
  public BObject decodeFromString(String s) { return make(s); }

  private final int rgb;
}
