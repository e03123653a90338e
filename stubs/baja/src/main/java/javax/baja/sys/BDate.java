// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** A calendar date (year, month, day). */
public final class BDate
  extends BSimple
  implements BIDataValue, Comparable<BDate>
{
  public static final BDate NULL = new BDate(null);
  public static final BDate DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BDate.class);

  public static BDate today() { return new BDate(LocalDate.now()); }
  public static BDate make(int year, BMonth month, int day) { return new BDate(LocalDate.of(year, month.getOrdinal() + 1, day)); }
  public static BDate make(BAbsTime t) { return t.isNull() ? NULL : make(t.getYear(), t.getMonth(), t.getDay()); }

  private BDate(LocalDate d) { this.d = d; }

  public boolean isNull() { return d == null; }
  public int getYear() { return d.getYear(); }
  public BMonth getMonth() { return BMonth.make(d.getMonthValue() - 1); }
  public int getDay() { return d.getDayOfMonth(); }
  public BWeekday getWeekday() { return BWeekday.make(d.getDayOfWeek().getValue() % 7); }

  /** The date the number of days later. */
  public BDate add(int days) { return new BDate(d.plusDays(days)); }

  public BDate nextDay() { return new BDate(d.plusDays(1)); }
  public BDate prevDay() { return new BDate(d.minusDays(1)); }

  /** Days from this date to the other (NULL counts as the earliest date, 1970-01-01). */
  public int delta(BDate other)
  {
    LocalDate a = d == null ? LocalDate.EPOCH : d, b = other.d == null ? LocalDate.EPOCH : other.d;
    return (int)ChronoUnit.DAYS.between(a, b);
  }

  public boolean isBefore(BDate o) { return compareTo(o) < 0; }
  public boolean isAfter(BDate o) { return compareTo(o) > 0; }
  public int compareTo(BDate o) { return d == null ? (o.d == null ? 0 : -1) : o.d == null ? 1 : d.compareTo(o.d); }

  public String encodeToString() { return d == null ? "null" : d.toString(); }
  public BObject decodeFromString(String s) { return s == null || s.equals("null") ? NULL : new BDate(LocalDate.parse(s.trim())); }

  private final LocalDate d;
}
