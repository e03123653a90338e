// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Day of the week, ordinals 0 (sunday) to 6 (saturday). */
public final class BWeekday
  extends BFrozenEnum
{
  public static final int SUNDAY = 0, MONDAY = 1, TUESDAY = 2, WEDNESDAY = 3, THURSDAY = 4, FRIDAY = 5, SATURDAY = 6;

  public static final BWeekday sunday = new BWeekday(SUNDAY);
  public static final BWeekday monday = new BWeekday(MONDAY);
  public static final BWeekday tuesday = new BWeekday(TUESDAY);
  public static final BWeekday wednesday = new BWeekday(WEDNESDAY);
  public static final BWeekday thursday = new BWeekday(THURSDAY);
  public static final BWeekday friday = new BWeekday(FRIDAY);
  public static final BWeekday saturday = new BWeekday(SATURDAY);
  public static final BWeekday DEFAULT = sunday;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekday.class);

  public static BWeekday make(int ordinal) { return (BWeekday)sunday.getRange().get(ordinal); }
  public static BWeekday make(String tag) { return (BWeekday)sunday.getRange().get(tag); }

  private BWeekday(int ordinal) { super(ordinal); }

  /**
   * Ignores the context; the real framework takes display tags from its lexicon.
   */
  public String getDisplayTag(Context cx) { String t = getTag(); return Character.toUpperCase(t.charAt(0)) + t.substring(1); }
}
