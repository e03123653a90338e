// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A duration in millis. */
public final class BRelTime
  extends BSimple
  implements BIDataValue, Comparable<BRelTime>
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60000L); }
  public static BRelTime makeHours(int h) { return make(h * 3600000L); }
  public static BRelTime makeDays(int d) { return make(d * 86400000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public int getSeconds() { return (int)(millis / 1000L); }
  public int getMinutes() { return (int)(millis / 60000L); }
  public int getHours() { return (int)(millis / 3600000L); }
  public int getDays() { return (int)(millis / 86400000L); }

  public BRelTime add(BRelTime r) { return make(millis + r.millis); }
  public BRelTime subtract(BRelTime r) { return make(millis - r.millis); }

  public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }

  /** e.g. "1h 5m 3s" or "250ms". */
  public String toString(Context cx)
  {
    long ms = Math.abs(millis);
    if (ms < 1000) return millis + "ms";
    StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
    long h = ms / 3600000L, m = ms / 60000L % 60, s = ms / 1000L % 60, r = ms % 1000;
    if (h > 0) sb.append(h).append("h ");
    if (m > 0) sb.append(m).append("m ");
    if (s > 0 || r > 0) sb.append(s).append(r > 0 ? "." + String.format("%03d", r) : "").append("s");
    return sb.toString().trim();
  }

  public String encodeToString() { return String.valueOf(millis); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }

  public String toString() { return toString(null); }

  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  private final long millis;
}
