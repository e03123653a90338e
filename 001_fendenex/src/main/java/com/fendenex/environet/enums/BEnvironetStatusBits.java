/*
 * Holds a point's combined status as a set of single-bit flags (disabled, normal, warning, alarm,
 * down, maintenance, override, alldisabled, fault, info) packed into one int. make returns a
 * shared constant for a single flag and a new instance for any other value. Tag and display
 * lookups go through the static support table, where each flag's "ordinal" is its mask value
 * rather than a bit position. Values survive encoding as a raw int, or as a hex string.
 * getPointStatus reduces a flag set to one BAlarmSummaryValue by a fixed priority.
 */
package com.fendenex.environet.enums;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEnvironetStatusBits
extends BBitString
{

	/**
	 * The OR of the flag masks that are set. It is assigned only in the constructor, and equals,
	 * hashCode and both encodings read it.
	 */
	private int bits;
	
	// 1000 0000
	public static final int ALLDISABLED = 128;
	
	// 0100 0000
	public static final int OVERRIDE	= 64;
	
	// 0010 0000
	public static final int MAINTENANCE = 32;
	
	// 0001 0000
	public static final int DOWN = 16;
	
	// 0000 1000
	public static final int ALARM 		= 8;
	
	// 0000 0100
	public static final int WARNING 	= 4;
	
	// 0000 0010
	public static final int NORMAL 		= 2;
	
	// 0000 0001
	public static final int DISABLED 	= 1;
	
	// 0001 0000 0000
	public static final int FAULT 		= 256;
	
	// 0010 0000 0000
	public static final int INFO			= 512; 
	
	public static BEnvironetStatusBits make( int bits )
	{
		// A value with exactly one registered flag returns its shared constant. Every other value,
		// including 0, a combination, or ALLDISABLED (128, which has no case here), gets a new
		// instance; equals still treats it as equal to any instance with the same bits.
		switch( bits )
		{
			case DISABLED:
				return disabled;
			case NORMAL:
				return normal;
			case WARNING:
				return warning;
			case ALARM:
				return alarm;
			case MAINTENANCE:
				return maintenance;
			case OVERRIDE:
				return override;
			case DOWN:
				return down;
			case FAULT:
				return fault;
			case INFO:
				return info;
		}
		
		return new BEnvironetStatusBits( bits );
	}
	
	public static BEnvironetStatusBits make(BEnvironetStatusBits orig, int bits, boolean on)
	{
		// Sets or clears the given mask. For example, orig normal (2), bits ALARM (8), on=true
		// gives 10; clearing NORMAL from 10 gives 8, which maps to the alarm constant.
		int newBits = on ? orig.bits | bits : orig.bits & ~bits;
		BEnvironetStatusBits instance = orig;
		// When the bits do not change, the original instance is returned instead of a new one.
		if( orig.bits != newBits ) 
		{
			instance = make( newBits );
		}
		return instance;
	}

	/**
	 * Create a BEnvironetStatusBits instance directly. Use <code>make</code> above.
	 * @see #make(int)
	 * @see #make(BEnvironetStatusBits, int, boolean)
	 */
	private BEnvironetStatusBits( int bits )
	{
		this.bits = bits;
	}
	
	public boolean getBit(int ordinal)
	{
		// Takes a mask, not a bit index, and is true if any bit of the mask is set. For example,
		// 12 tests true against alarm alone.
		return ( bits & ordinal ) != 0;
	}
	
	public boolean getBit(String tag)
	{
		return getBit( tagToOrdinal( tag ) );
	}

	// **************************************************************
	// Overriding bits properties to use property bits and not int bits
	// **************************************************************

	@Override
	public int[] getOrdinals()
	{
		// Tag metadata comes from the support table filled in the static block, so only the ten
		// registered single-flag masks have tags.
		return support.getOrdinals();
	}
	
	@Override
	public boolean isOrdinal( int ordinal )
	{
		return support.isOrdinal( ordinal );
	}
  
  	@Override
  	public String getTag( int ordinal )
  	{ 
  		return support.getTag( ordinal ); 
  	}
  
  	@Override
  	public String getDisplayTag( int ordinal, Context cx )
  	{ 
  		return support.getDisplayTag( ordinal, cx ); 
  	}
  
  	@Override
  	public BBitString getInstance( int[] ordinals )
  	{ 
  		// The ordinals here are mask values, so they are ORed together directly. For example, {2,
  		// 8} becomes 10.
  		int mask = 0;
        for( int i=0; i<ordinals.length; ++i )
        {
			mask |= ordinals[i];
		}

        return make( mask );
	}
  
  	@Override
  	public boolean isTag( String tag )
  	{ 
  		return support.isTag( tag ); 
  	}
  
  	@Override
  	public int tagToOrdinal( String tag )
  	{ 
  		return support.tagToOrdinal( tag ); 
  	}

	@Override
	public boolean isEmpty()
	{
		// Zero bits count as empty, and getEmptyTag reports that state as "normal" even though the
		// NORMAL bit is clear.
		return bits == 0;
	}

	@Override
	public String getEmptyTag()
	{
		return "normal";
	}

	@Override
	public int hashCode()
	{
		// Returns the bits themselves, which matches equals, since that compares only bits.
		return bits;
	}

	@Override
	public boolean equals( Object obj )
	{
        if( this ==obj )
        {
        	return true;
        }
        
        if( obj == null )
        {
        	return false;
        }
        
        if( getClass() != obj.getClass() )
        {
        	return false;
        }
        
        final BEnvironetStatusBits other = (BEnvironetStatusBits)obj;
        if( bits != other.bits )
        {
        	return false;
        }
        
        return true;
	}
	
	public int getBits()
	{
		return bits;
	}
	
	public static boolean isDisabled( int myBits )
	{
		return ( myBits & DISABLED ) != 0;
	}
	
	public static boolean isNormal( int myBits )
	{
		return ( myBits & NORMAL ) != 0;
	}
	
	public static boolean isWarning( int myBits )
	{
		return ( myBits & WARNING ) != 0;
	}
	
	public static boolean isAlarm( int myBits )
	{
		return ( myBits & ALARM ) != 0;
	}
	
	public static boolean isInfo( int myBits )
	{
		return ( myBits & INFO ) != 0;
	}
	
	public static boolean isDown( int myBits )
	{
		return ( myBits & DOWN ) != 0;
	}
	
	public static boolean isFault( int myBits )
	{
		return ( myBits & FAULT ) != 0;
	}
	
	public static boolean isMaintenance( int myBits )
	{
		return ( myBits & MAINTENANCE ) != 0;
	}
	
	public static boolean isOverride( int myBits )
	{
		return ( myBits & OVERRIDE ) != 0;
	}
	
	public static boolean isAllDisabled( int myBits )
	{
		return ( myBits & ALLDISABLED ) != 0;
	}

	/**
	 * @param cx not null
	 * @return the string without the '{' and '}' around it
	 */
	public String flagsToString( Context cx )
	{
		// Appends the display tags in a fixed order (disabled, normal, info, warning, alarm, down,
		// fault, maintenance, override, alldisabled), each followed by a comma. For example, bits
		// 10 gives "normal,alarm".
		final StringBuffer s = new StringBuffer();
		if( isDisabled( getBits() ) )
		{	
			s.append( getDisplayTag( DISABLED, cx ) ).append( ',' );	
		}
		
		if( isNormal( getBits() ) )
		{
			s.append( getDisplayTag( NORMAL, cx ) ).append( ',' );
		}
		
		if( isInfo( getBits() ) )
		{
			s.append( getDisplayTag( INFO, cx ) ).append( ',' );
		}
		
		if( isWarning( getBits() ) )
		{	
			s.append( getDisplayTag( WARNING, cx ) ).append( ',' );
		}

		if( isAlarm( getBits() ) )
		{	
			s.append( getDisplayTag( ALARM, cx ) ).append( ',' );
		}

		if( isDown( getBits() ) )
		{	
			s.append( getDisplayTag( DOWN, cx ) ).append( ',' );
		}
		
		if( isFault( getBits() ) )
		{	
			s.append( getDisplayTag( FAULT, cx ) ).append( ',' );
		}
		
		if( isMaintenance( getBits() ) )
		{	
			s.append( getDisplayTag( MAINTENANCE, cx ) ).append( ',' );
		}
		
		if( isOverride( getBits() ) )
		{	
			s.append( getDisplayTag( OVERRIDE, cx ) ).append( ',' );
		}
		
		if( isAllDisabled( getBits() ) )
		{	
			s.append( getDisplayTag( ALLDISABLED, cx ) ).append( ',' );
		}
		
		// Trims the final trailing comma. With no flags set, the string stays empty and toString
		// yields "{}".
		if( s.length() > 0 ) 
		{
			s.setLength( s.length() - 1 );
		}

		return s.toString();
	}
	
	@Override
	public String toString( Context cx )
	{
		return '{' + flagsToString( cx ) + '}';
	}

	@Override
	public void encode( DataOutput out ) throws IOException
	{
		out.writeInt( bits );
	}

	public BObject decode( DataInput in ) throws IOException
	{
		return make( in.readInt() );
	}

	@Override
	public String encodeToString() throws IOException
	{
		// The string form is lowercase hex. For example, 10 encodes as "a" and 528
		// (fault|normal|info, i.e. 256+2+512... only for valid masks) follows the same rule.
		return Integer.toHexString( bits );
	}
	
	@Override
	public BObject decodeFromString( String s ) throws IOException
	{
		try
		{
			// Parses the string as hex and passes it through make, so single flags come back as
			// the shared constants. Any parse failure is rethrown as an IOException that names the
			// input.
			return make( Integer.parseInt( s, 16 ) );
		}
		catch( Exception e )
		{
			throw new IOException( "Invalid bits: " + s );
		}
	}
	
	public static BAlarmSummaryValue getPointStatus( int myBits )
	{
		// Checks the flags by priority: disabled, then maintenance, down, fault, alarm, warning,
		// normal. For example, alarm|warning (12) yields alarm. Info, override and alldisabled are
		// never consulted, and a value with none of the checked flags yields normal.
		if( isDisabled( myBits ) )
		{
			return BAlarmSummaryValue.disabled;
		}
		else if( isMaintenance( myBits ) )
		{
			return BAlarmSummaryValue.maintenance;
		}
		else if( isDown( myBits ) )
		{
			return BAlarmSummaryValue.down;
		}
		else if( isFault( myBits ) )
		{
			return BAlarmSummaryValue.fault;
		}
		else if( isAlarm( myBits ) )
		{
			return BAlarmSummaryValue.alarm;
		}
		else if( isWarning( myBits ) )
		{
			return BAlarmSummaryValue.warning;
		}
		else if( isNormal( myBits ) )
		{
			return BAlarmSummaryValue.normal;
		}
		
		return BAlarmSummaryValue.normal;
	}

	

	//////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////
	
	public static final BEnvironetStatusBits disabled = new BEnvironetStatusBits( DISABLED );
	public static final BEnvironetStatusBits normal = new BEnvironetStatusBits( NORMAL );
	public static final BEnvironetStatusBits info = new BEnvironetStatusBits( INFO );
	public static final BEnvironetStatusBits warning = new BEnvironetStatusBits( WARNING );
	public static final BEnvironetStatusBits alarm = new BEnvironetStatusBits( ALARM );
	public static final BEnvironetStatusBits down = new BEnvironetStatusBits( DOWN );
	public static final BEnvironetStatusBits fault = new BEnvironetStatusBits( FAULT );
	public static final BEnvironetStatusBits maintenance = new BEnvironetStatusBits( MAINTENANCE );
	public static final BEnvironetStatusBits override = new BEnvironetStatusBits( OVERRIDE );	
	public static final BEnvironetStatusBits alldisabled = new BEnvironetStatusBits( ALLDISABLED );

	
	public static final BEnvironetStatusBits DEFAULT = normal;
	
	/**
	 * Created after the flag constants and filled by the static block, so the tag lookups
	 * delegated to it find all ten tags once the class has loaded.
	 */
	private static final Support support = new Support( DEFAULT );
	static
	{
		support.add( DISABLED, "disabled" );
		support.add( NORMAL, "normal" );
		support.add( INFO, "info" );
		support.add( WARNING, "warning" );
		support.add( ALARM, "alarm" );
		support.add( DOWN, "down" );
		support.add( FAULT, "fault" );
		support.add( MAINTENANCE, "maintenance" );
		support.add( OVERRIDE, "override" );
		support.add( ALLDISABLED, "alldisabled" );
	}
	
	//////////////////////////////////////////////////////////////
	// Type
	//////////////////////////////////////////////////////////////
	
	public Type getType() 
	{ 
		return TYPE; 
	}
	
	public static final Type TYPE = Sys.loadType( BEnvironetStatusBits.class );
}
