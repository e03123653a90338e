/*
 * A closed, seven-value Niagara frozen enumeration with the tags uninitialized, day, daily,
 * weekly, monthly, yearly and now. The int constants equal the ordinals passed to the private
 * constructor, so a switch on getOrdinal() can use them directly. make() looks a value up by
 * ordinal or by tag in the range that all instances share.
 */
package com.fendenex.environet.maintenanceScheduler;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BScheduleSelector
  extends BFrozenEnum
{
  /**
   * These ordinals must stay in step with the constructor arguments below. For example, WEEKLY is
   * 3 and weekly is built with 3.
   */
  public static final int UNINITIALIZED = 0;
  public static final int DAY = 1;
  public static final int DAILY = 2;
  public static final int WEEKLY = 3;
  public static final int MONTHLY = 4;
  public static final int YEARLY = 5;
  public static final int NOW = 6;
  
  public static final BScheduleSelector uninitialized = new BScheduleSelector(0);
  public static final BScheduleSelector day = new BScheduleSelector(1);
  public static final BScheduleSelector daily = new BScheduleSelector(2);
  public static final BScheduleSelector weekly = new BScheduleSelector(3);
  public static final BScheduleSelector monthly = new BScheduleSelector(4);
  public static final BScheduleSelector yearly = new BScheduleSelector(5);
  public static final BScheduleSelector now = new BScheduleSelector(6);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleSelector.class);

  public static BScheduleSelector make(int ordinal)
  {
    // The uninitialized instance is used only to reach the shared range. Any other instance would
    // return the same result.
    return (BScheduleSelector)uninitialized.getRange().get(ordinal, false);
  }

  public static BScheduleSelector make(String tag)
  {
    return (BScheduleSelector)uninitialized.getRange().get(tag);
  }

  private BScheduleSelector(int ordinal)
  {
    super(ordinal);
  }

  /**
   * uninitialized, ordinal 0, is the fallback value. It marks a selector that has not been set
   * yet.
   */
  public static final BScheduleSelector DEFAULT = uninitialized;
}
