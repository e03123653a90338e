/*
 * Frozen enum of MIB value types, with ordinals 0 to 9. It maps SNMP variable types onto these
 * values and, for each value, chooses the point type used for a read proxy and for a write proxy.
 * Counters, gauges, integers, bits, timeticks and unsigned values map to numeric points; IP
 * addresses, OIDs and strings map to string points.
 */
package com.fendenex.environet.snmp.discover;

import com.tridium.snmp.enums.BSnmpVariableTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEnvironetMibPointTypeEnum
    extends BFrozenEnum
{
	public static final int
		BITS = 0,
		COUNTER = 1,
		COUNTER_64 = 2,
		GAUGE = 3,
		INTEGER_TYPE = 4,
		IP_ADDRESS = 5,
		OID = 6,
		STRING_TYPE = 7,
		TIMETICKS = 8,
		UNSIGNED = 9;

	public static final BEnvironetMibPointTypeEnum
		bits = new BEnvironetMibPointTypeEnum(BITS),
		counter = new BEnvironetMibPointTypeEnum(COUNTER),
		counter_64 = new BEnvironetMibPointTypeEnum(COUNTER_64),
		gauge = new BEnvironetMibPointTypeEnum(GAUGE),
		integer_type = new BEnvironetMibPointTypeEnum(INTEGER_TYPE),
		ip_address = new BEnvironetMibPointTypeEnum(IP_ADDRESS),
		oid = new BEnvironetMibPointTypeEnum(OID),
		string_type = new BEnvironetMibPointTypeEnum(STRING_TYPE),
		timeticks = new BEnvironetMibPointTypeEnum(TIMETICKS),
		unsigned = new BEnvironetMibPointTypeEnum(UNSIGNED);

  public Type getType() { 
    return TYPE; 
  }	
  
  /** Get the singleton Type for this enum class */
  public static final Type TYPE = Sys.loadType(BEnvironetMibPointTypeEnum.class);

  /** Get the enum for the specified ordinal. */
  public static BEnvironetMibPointTypeEnum make(int ordinal) {
	// Both lookups go through the range shared by every constant, reached here through bits.
	return (BEnvironetMibPointTypeEnum)bits.getRange().get(ordinal, false);
  }

  /** Get the enum for the specified string tag name. */
  public static BEnvironetMibPointTypeEnum make(String tag) {
	return (BEnvironetMibPointTypeEnum)bits.getRange().get(tag);
  }

  /** Map an SNMP variable type ordinal to the matching MIB point type. */
  static public BEnvironetMibPointTypeEnum make(BSnmpVariableTypeEnum niagaraPointType) {
    // SNMP ordinals 0 to 7 map one to one. Any other ordinal, for example 8, falls back to
    // string_type, so this method never returns bits or unsigned.
    switch (niagaraPointType.getOrdinal()) {
		case 0:
	      return integer_type;
	    case 1:
	      return string_type;
	    case 2:
	      return counter;
	    case 3:
	      return gauge;
	    case 4:
	      return timeticks;
	    case 5:
	      return counter_64;
	    case 6:
	      return ip_address;
	    case 7:
	      return oid;
	    default:
	      return string_type;
    }
  }

  /** Private constructor. */
  private BEnvironetMibPointTypeEnum(int ordinal) {
    super(ordinal);
  }
  
  public TypeInfo getReadType() {
	    // Each of the ten constants has a case, so every constant gets a numeric or string point
	    // type.
	    switch (this.getOrdinal())
	    {
	      case BITS:
	      case COUNTER:
	      case COUNTER_64:
	      case GAUGE:
	      case INTEGER_TYPE:
	      case TIMETICKS:
	      case UNSIGNED:
	    	return BNumericPoint.TYPE.getTypeInfo();
	      case IP_ADDRESS:
	      case OID:
	      case STRING_TYPE:
	    	return BStringPoint.TYPE.getTypeInfo();
	    }
	    return null;
  }
  
  /**
   * Uses the same grouping as getReadType, so a type's read point and write point are both numeric
   * or both string.
   */
  public TypeInfo getWriteType() {
	    switch (this.getOrdinal())
	    {
	      case BITS:
	      case COUNTER:
	      case COUNTER_64:
	      case GAUGE:
	      case INTEGER_TYPE:
	      case TIMETICKS:
	      case UNSIGNED:
	    	return BNumericWritable.TYPE.getTypeInfo();
	      case IP_ADDRESS:
	      case OID:
	      case STRING_TYPE:
	    	return BStringWritable.TYPE.getTypeInfo();
	    }
	    return null;
  }
}
