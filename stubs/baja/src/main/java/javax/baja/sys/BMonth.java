// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Month of the year, ordinals 0 (january) to 11 (december). */
public final class BMonth
  extends BFrozenEnum
{
  public static final int JANUARY = 0, FEBRUARY = 1, MARCH = 2, APRIL = 3, MAY = 4, JUNE = 5, JULY = 6,
    AUGUST = 7, SEPTEMBER = 8, OCTOBER = 9, NOVEMBER = 10, DECEMBER = 11;

  public static final BMonth january = new BMonth(JANUARY);
  public static final BMonth february = new BMonth(FEBRUARY);
  public static final BMonth march = new BMonth(MARCH);
  public static final BMonth april = new BMonth(APRIL);
  public static final BMonth may = new BMonth(MAY);
  public static final BMonth june = new BMonth(JUNE);
  public static final BMonth july = new BMonth(JULY);
  public static final BMonth august = new BMonth(AUGUST);
  public static final BMonth september = new BMonth(SEPTEMBER);
  public static final BMonth october = new BMonth(OCTOBER);
  public static final BMonth november = new BMonth(NOVEMBER);
  public static final BMonth december = new BMonth(DECEMBER);
  public static final BMonth DEFAULT = january;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonth.class);

  public static BMonth make(int ordinal) { return (BMonth)january.getRange().get(ordinal); }
  public static BMonth make(String tag) { return (BMonth)january.getRange().get(tag); }

  private BMonth(int ordinal) { super(ordinal); }

  /** 1 (january) to 12 (december). */
  public int getMonthOfYear() { return getOrdinal() + 1; }

  /**
   * Ignores the context; the real framework takes display tags from its lexicon.
   */
  public String getDisplayTag(Context cx) { String t = getTag(); return Character.toUpperCase(t.charAt(0)) + t.substring(1); }
}
