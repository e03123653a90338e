// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.baja.timezone.BTimeZone;

/** A point in time: millis since the epoch plus a time zone for its fields. NULL is millis 0. */
public final class BAbsTime
  extends BSimple
  implements BIDataValue, Comparable<BAbsTime>
{
  public static final BAbsTime NULL = new BAbsTime(0L, BTimeZone.NULL);
  public static final BAbsTime DEFAULT = NULL;
  public static final BAbsTime END_OF_TIME = new BAbsTime(253402300799000L, BTimeZone.NULL);
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  public static BAbsTime now() { return make(System.currentTimeMillis()); }
  public static BAbsTime make() { return now(); }
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis, BTimeZone.getLocal()); }
  public static BAbsTime make(long millis, BTimeZone tz) { return new BAbsTime(millis, tz == null ? BTimeZone.NULL : tz); }
  /** Same instant in another zone. */
  public static BAbsTime make(BAbsTime t, BTimeZone tz) { return make(t.millis, tz); }

  public static BAbsTime make(int year, BMonth month, int day) { return make(year, month, day, 0, 0, 0, 0, BTimeZone.getLocal()); }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min) { return make(year, month, day, hour, min, 0, 0, BTimeZone.getLocal()); }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec) { return make(year, month, day, hour, min, sec, 0, BTimeZone.getLocal()); }
  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis) { return make(year, month, day, hour, min, sec, millis, BTimeZone.getLocal()); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis, BTimeZone tz)
  {
    if (tz == null) tz = BTimeZone.NULL;
    ZonedDateTime z = ZonedDateTime.of(year, month.getOrdinal() + 1, day, hour, min, sec, millis * 1000000, tz.getZoneId());
    return new BAbsTime(z.toInstant().toEpochMilli(), tz);
  }

  /** The date at the time of day, in the local zone. */
  public static BAbsTime make(BDate date, BTime time) { return make(date, time, BTimeZone.getLocal()); }

  public static BAbsTime make(BDate date, BTime time, BTimeZone tz)
  {
    return make(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), tz);
  }

  /** The day of this time at the given time of day. */
  public static BAbsTime make(BAbsTime date, BTime time)
  {
    return make(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), date.getTimeZone());
  }

  private BAbsTime(long millis, BTimeZone tz)
  {
    this.millis = millis;
    this.tz = tz;
  }

  public long getMillis() { return millis; }
  public BTimeZone getTimeZone() { return tz; }
  public boolean isNull() { return millis == 0; }

  private ZonedDateTime z() { return Instant.ofEpochMilli(millis).atZone(tz.getZoneId()); }

  public int getYear() { return z().getYear(); }
  public BMonth getMonth() { return BMonth.make(z().getMonthValue() - 1); }
  public int getDay() { return z().getDayOfMonth(); }
  public int getHour() { return z().getHour(); }
  public int getMinute() { return z().getMinute(); }
  public int getSecond() { return z().getSecond(); }
  public int getMillisecond() { return z().getNano() / 1000000; }
  public BWeekday getWeekday() { return BWeekday.make(z().getDayOfWeek().getValue() % 7); }
  public BDate getDate() { return BDate.make(this); }
  public BTime getTime() { return BTime.make(getHour(), getMinute(), getSecond(), getMillisecond()); }

  public BAbsTime add(BRelTime r) { return make(millis + r.getMillis(), tz); }
  public BAbsTime subtract(BRelTime r) { return make(millis - r.getMillis(), tz); }
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }

  /** Midnight starting the next day. */
  /** Midnight starting the previous day. */
  public BAbsTime prevDay() { ZonedDateTime n = z().toLocalDate().minusDays(1).atStartOfDay(tz.getZoneId()); return make(n.toInstant().toEpochMilli(), tz); }

  public BAbsTime nextDay() { ZonedDateTime n = z().toLocalDate().plusDays(1).atStartOfDay(tz.getZoneId()); return make(n.toInstant().toEpochMilli(), tz); }

  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public int compareTo(BAbsTime t) { return Long.compare(millis, t.millis); }

  /**
   * The context is ignored and the pattern is fixed here, whereas the real class reads display
   * facets from the context, such as whether to show the date, seconds or time zone.
   */
  public String toString(Context cx)
  {
    if (isNull()) return "null";
    return z().format(DateTimeFormatter.ofPattern("dd-MMM-yy h:mm:ss a z"));
  }

  public String toTimeString(Context cx) { return z().format(DateTimeFormatter.ofPattern("h:mm:ss a")); }

  public String encodeToString() { return isNull() ? "null" : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(z()); }

  public BObject decodeFromString(String s)
  {
    if (s == null || s.equals("null") || s.isEmpty()) return NULL;
    return make(ZonedDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli());
  }

  public String toString() { return toString(null); }

  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  private final long millis;
  private final BTimeZone tz;
}
