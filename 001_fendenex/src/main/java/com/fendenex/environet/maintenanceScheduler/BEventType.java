package com.fendenex.environet.maintenanceScheduler;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The inclusion in the extent guarantees that all allowed values are defined
 * and no more can be created.
 */
public final class BEventType
  extends BFrozenEnum
{
    /**
     * These ordinals are the frozen range; changing one alters what make(int) returns for stored
     * values.
     */
    public static final int UNKNOWN = 0;
    public static final int PLANNED = 1;
    public static final int UNPLANNED = 2;

  @Override
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  /**
   * Unknown ordinal.
   */
  public static final BEventType unknown = new BEventType(UNKNOWN);

  /**
   * Planned ordinal.
   */
  public static final BEventType planned = new BEventType(PLANNED);

  /**
   * Unplanned ordinal.
   */
  public static final BEventType unplanned = new BEventType(UNPLANNED);

  /**
   * The type of this enum.
   */
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(com.fendenex.environet.maintenanceScheduler.BEventType.class);

  /**
   * Get the BEventType for the given ordinal.
   */
  public static BEventType make(int ordinal)
  {
    // The false argument makes an unknown ordinal fail instead of creating a new value, since the
    // range is frozen.
    return (BEventType)unknown.getRange().get(ordinal, false);
  }

  /**
   * Get the BEventType for the given tag.
   */
  public static BEventType make(String tag)
  {
    // Looks up by tag name, so a tag that matches no defined value is not turned into a new one.
    return (BEventType)unknown.getRange().get(tag);
  }

  ////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BEventType(int ordinal) { super(ordinal); }

  /**
   * The default BEventType value.
   */
  public static final BEventType DEFAULT = unknown;
}
