/*
 * Defines a fixed Niagara frozen enum with two brand values, each a shared constant instance keyed
 * by an int ordinal, with geist as the default; callers turn a stored ordinal or tag back into one
 * of these instances through the enum's range rather than by building new ones.
 */
package com.fendenex.environet;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBrand extends BFrozenEnum
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int GEIST = 0;
  public static final int TREND_POINT = 1;

  public static final BBrand geist = new BBrand(GEIST);
  public static final BBrand trendPoint = new BBrand(TREND_POINT);

  public static BBrand make(int ordinal)
  {
    // Any constant's range serves here because all instances of this type share one range.
    return (BBrand)geist.getRange().get(ordinal, false);
  }

  public static BBrand make(String tag)
  {
    return (BBrand)geist.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrand.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BBrand(int ordinal)
  {
    // The constructor is private, so geist and trendPoint are the only instances.
    super(ordinal);
  }
  
  /** The default. */
  public static final BBrand DEFAULT = geist;

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
