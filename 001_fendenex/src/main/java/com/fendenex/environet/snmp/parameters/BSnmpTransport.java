package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpTransport;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of SNMP transports.
 *
 * @see javax.baja.sys.BEnumRange
 */
public final class BSnmpTransport
   extends BFrozenEnum
{
/*-
class BSnmpTransport
{
   range
   {
    udp
    tcp
   }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int UDP = 0;
  /**
   * toSnmpTransport below matches on the literal ordinals 0 and 1, so these values must not be
   * renumbered without updating it.
   */
  public static final int TCP = 1;

  public static final BSnmpTransport udp = new BSnmpTransport(UDP);
  public static final BSnmpTransport tcp = new BSnmpTransport(TCP);

  public static BSnmpTransport make(int ordinal) { return (BSnmpTransport)udp.getRange().get(ordinal, false); }
  public static BSnmpTransport make(String tag) { return (BSnmpTransport)udp.getRange().get(tag); }

  ///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BSnmpTransport(int ordinal) { super(ordinal); }

  public static final BSnmpTransport DEFAULT = udp;

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTransport.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	 
  /**
  * Returns the display tag in all lower case.
  */
 @Override
 public String getDisplayTag(Context cx){
 	// The tag is lowercased for display only; make(String) still looks up the declared tag.
 	String tag=super.getDisplayTag(cx);
 	return tag.toLowerCase();
 }
	 
	 
	 /**
	  * An ordinal other than 0 or 1 yields null, which toSnmpConfig passes on unchecked to
	  * setTransport.
	  */
	 public SnmpTransport toSnmpTransport(){
		 if(0 == this.getOrdinal()){
			 return SnmpTransport.UDP;
		 }else if(1 == this.getOrdinal()){
			 return SnmpTransport.TCP;
		 }else{
			 return null;
		 }
	 }
	 
}
