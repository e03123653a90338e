// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** A time of day (hour, minute, second, millisecond). */
public final class BTime
  extends BSimple
  implements BIDataValue, Comparable<BTime>
{
  public static final BTime MIDNIGHT = new BTime(0);
  public static final BTime DEFAULT = MIDNIGHT;
  public static final Type TYPE = Sys.loadType(BTime.class);

  public static BTime make(int hour, int min, int sec, int ms) { return new BTime(((hour * 60L + min) * 60L + sec) * 1000L + ms); }
  public static BTime make(int hour, int min, int sec) { return make(hour, min, sec, 0); }
  /** Millis since midnight (wrapped into one day). */
  public static BTime make(long millisOfDay) { return new BTime(Math.floorMod(millisOfDay, 86400000L)); }
  public static BTime make(BAbsTime t) { return make(t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond()); }

  private BTime(long ms) { this.ms = ms; }

  public int getHour() { return (int)(ms / 3600000L); }
  public int getMinute() { return (int)(ms / 60000L % 60); }
  public int getSecond() { return (int)(ms / 1000L % 60); }
  public int getMillisecond() { return (int)(ms % 1000); }
  public long getTimeOfDayMillis() { return ms; }

  /** Wraps around midnight. */
  public BTime add(BRelTime r) { return make(ms + r.getMillis()); }

  public boolean isBefore(BTime t) { return ms < t.ms; }
  public boolean isAfter(BTime t) { return ms > t.ms; }
  public int compareTo(BTime t) { return Long.compare(ms, t.ms); }

  public String toString(Context cx) { return String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond()); }
  public String encodeToString() { return String.format("%02d:%02d:%02d.%03d", getHour(), getMinute(), getSecond(), getMillisecond()); }

  public BObject decodeFromString(String s)
  {
    String[] p = s.trim().split("[:.]");
    return make(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0, p.length > 3 ? Integer.parseInt(p[3]) : 0);
  }

  public String toString() { return toString(null); }

  private final long ms;
}
