/*
 * Defines a fixed set of summary levels for a point's alarm state: normal, warning, alarm, down,
 * fault, maintenance and info, numbered 0 to 6, plus disabled at -1. Because the constructor is
 * private, the eight shared constants are the only instances.
 */
package com.fendenex.environet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlarmSummaryValue
	extends BFrozenEnum
{
	//////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////
	
	public static final int NORMAL		= 0;
	public static final int WARNING 	= 1;
	public static final int ALARM		= 2;
	public static final int DOWN		= 3;
	public static final int FAULT		= 4;
	public static final int MAINTENANCE	= 5;
	public static final int INFO		= 6;
	/**
	 * Disabled is the only negative ordinal, so it sorts below normal in any numeric comparison of
	 * ordinals.
	 */
	public static final int DISABLED 	= -1;

	public static final BAlarmSummaryValue normal 		= new BAlarmSummaryValue( NORMAL );
	public static final BAlarmSummaryValue warning 		= new BAlarmSummaryValue( WARNING );
	public static final BAlarmSummaryValue alarm 		= new BAlarmSummaryValue( ALARM );
	public static final BAlarmSummaryValue down 		= new BAlarmSummaryValue( DOWN );
	public static final BAlarmSummaryValue fault 		= new BAlarmSummaryValue( FAULT );
	public static final BAlarmSummaryValue maintenance 	= new BAlarmSummaryValue( MAINTENANCE );
	public static final BAlarmSummaryValue info 		= new BAlarmSummaryValue( INFO );
	public static final BAlarmSummaryValue disabled 	= new BAlarmSummaryValue( DISABLED );
	
	//////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////
  
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmSummaryValue.class);
  
	public static BAlarmSummaryValue make(int ordinal)
	{
		// Looks up the shared constant for an ordinal in the enum's range. For example, 2 yields
		// alarm.
		return (BAlarmSummaryValue)normal.getRange().get(ordinal, false);
	}
  
	public static BAlarmSummaryValue make(String tag)
	{
		// Looks up the shared constant by its tag name rather than by its ordinal.
		return (BAlarmSummaryValue)normal.getRange().get(tag);
	}
	
  	private BAlarmSummaryValue( int ordinal )
  	{ 
  		super(ordinal); 
  	}

  	/**
  	 * Falls back to normal as the default value.
  	 */
  	public static final BAlarmSummaryValue DEFAULT = normal;
}
