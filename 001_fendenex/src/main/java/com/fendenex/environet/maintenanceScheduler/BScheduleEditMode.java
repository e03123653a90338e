/*
 * A closed, three-value Niagara frozen enumeration with the tags existing, new_schedule and
 * immediate. Each int constant matches the ordinal passed to the constructor of the instance with
 * the same name, and instances are looked up through the shared range.
 */
package com.fendenex.environet.maintenanceScheduler;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BScheduleEditMode
  extends BFrozenEnum
{
  public static final int EXISTING = 0;
  public static final int NEW_SCHEDULE = 1;
  public static final int IMMEDIATE = 2;
  
  public static final BScheduleEditMode existing = new BScheduleEditMode(0);
  public static final BScheduleEditMode new_schedule = new BScheduleEditMode(1);
  public static final BScheduleEditMode immediate = new BScheduleEditMode(2);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleEditMode.class);

  /**
   * Any instance's range would work for the lookup, because all instances of a frozen enum share
   * one range.
   */
  public static BScheduleEditMode make(int ordinal)
  {
    return (BScheduleEditMode)existing.getRange().get(ordinal, false);
  }

  public static BScheduleEditMode make(String tag)
  {
    return (BScheduleEditMode)existing.getRange().get(tag);
  }

  private BScheduleEditMode(int ordinal)
  {
    super(ordinal);
  }

  /**
   * When nothing else is chosen, the mode is existing, which is ordinal 0.
   */
  public static final BScheduleEditMode DEFAULT = existing;
}
