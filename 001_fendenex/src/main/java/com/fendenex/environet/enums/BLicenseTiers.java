/*
 * Frozen enumeration of license tiers, the plain points count plus tiers 1 to 4, that also builds
 * the names of the points tracking each tier. The four name getters join a prefix, a tier number
 * and a suffix, so tier3 gives "tier3Limit" and points gives "pointsLimit".
 */
package com.fendenex.environet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLicenseTiers
  extends BFrozenEnum
{
///////////////////////////////////////////////////////////////////////// 
// Enumeration
///////////////////////////////////////////////////////////////////////// 

  public static final int POINTS  = 0;
  public static final int TIER_1  = 1;
  public static final int TIER_2  = 2;
  public static final int TIER_3  = 3;
  public static final int TIER_4  = 4;

  public static final BLicenseTiers points = new BLicenseTiers(POINTS);
  public static final BLicenseTiers tier1 = new BLicenseTiers(TIER_1);
  public static final BLicenseTiers tier2 = new BLicenseTiers(TIER_2);
  public static final BLicenseTiers tier3 = new BLicenseTiers(TIER_3);
  public static final BLicenseTiers tier4 = new BLicenseTiers(TIER_4);

  @Override public   Type  getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseTiers.class);

  /**
   * Looks up the shared instance for an ordinal through the range of any member; points is used as
   * that member.
   */
  public static BLicenseTiers make(int ordinal) { return (BLicenseTiers)points.getRange().get(ordinal, false); }
  public static BLicenseTiers make(String tag)  { return (BLicenseTiers)points.getRange().get(tag); }

  private BLicenseTiers(int ordinal) { super(ordinal); }

    ///////////////////////////////////////////////////////////////////////// 
    // Factories
    ///////////////////////////////////////////////////////////////////////// 

    public final static BLicenseTiers DEFAULT = points;

    /**
     * True only for tier2; points and the other tiers all return false.
     */
    public boolean isEnforced()
    {
        return(this.equals(tier2));
    }
    
    public String getEnabledPointName() { return(getPrefix() + getTier() + "Enabled"); }

    public String getTotalPointName() { return(getPrefix() + getTier() + "Total"); }
    
    public String getLimitPointName() { return(getPrefix() + getTier() + "Limit"); }

    public String getLoadPointname() { return(getPrefix() + getTier() + "Load"); }
    
    /**
     * Uses identity comparison, which holds because the private constructor leaves one instance
     * per ordinal.
     */
    private String getPrefix()
    {
        final String prefix;
        
        if (this == points)
        {
            prefix = "points";
        }
        else
        {
            prefix = "tier";
        }
        
        return(prefix);
    }
    
    /**
     * The points value has no number, so its names read "pointsEnabled" rather than
     * "points0Enabled".
     */
    private String getTier()
    {
        if (this == points) return("");
        
        return(String.valueOf(getOrdinal()));
    }

}
