/*
 * Converts SNMPv3 authentication choices between a three-value frozen Baja enum and the protocol
 * library's SnmpV3Authentication values, in both directions. The constructor is private, so the
 * static constants are the only instances, and every factory returns one of them.
 * BSnmpV3Parameters keeps one as its authentication property and calls toSnmpV3Authentication when
 * building an SnmpV3Config.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of SNMP V3 authentication protocols.
 *
 * @see javax.baja.sys.BEnumRange
 */
public final class BSnmpV3Authentication
   extends BFrozenEnum
{
/*-
class BSnmpV3Authentication
{
   range
   {
    none
    md5
    sha1
   }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int NONE = 0;
  /**
   * make(int) and the switch in toSnmpV3Authentication both key on these ordinals, so renumbering
   * or reordering them changes which protocol a stored choice maps to.
   */
  public static final int MD_5 = 1;
  public static final int SHA_1 = 2;

  public static final BSnmpV3Authentication none = new BSnmpV3Authentication(NONE);
  public static final BSnmpV3Authentication md5 = new BSnmpV3Authentication(MD_5);
  public static final BSnmpV3Authentication sha1 = new BSnmpV3Authentication(SHA_1);

  public static BSnmpV3Authentication make(int ordinal) { return (BSnmpV3Authentication)none.getRange().get(ordinal, false); }
  public static BSnmpV3Authentication make(String tag) { return (BSnmpV3Authentication)none.getRange().get(tag); }

  ///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BSnmpV3Authentication(int ordinal) { super(ordinal); }

  public static final BSnmpV3Authentication DEFAULT = none;

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpV3Authentication.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	 
  /**
   * Returns the display tag in all upper case.
   */
  @Override
  public String getDisplayTag(Context cx){
  	String tag=super.getDisplayTag(cx);
  	return tag.toUpperCase();
  }
  
  /**
   * Each library constant's equals is given the argument, so null matches no branch. Null and any
   * unrecognised value both fall back to DEFAULT, which is none.
   */
  public static BSnmpV3Authentication make(SnmpV3Authentication auth){
     BSnmpV3Authentication bAuth = DEFAULT;
     if(SnmpV3Authentication.NONE.equals(auth)){
        bAuth = none;
     }else if(SnmpV3Authentication.MD5.equals(auth)){
        bAuth = md5;
     }else if(SnmpV3Authentication.SHA1.equals(auth)){
        bAuth = sha1;
     }
     return bAuth;
  }
  
  public SnmpV3Authentication toSnmpV3Authentication(){
     SnmpV3Authentication auth = null;
     // The round trip holds for all three constants: md5 has ordinal 1, converts to MD5, and
     // make(MD5) returns md5. The default branch yields null only for an ordinal outside 0 to 2,
     // which none of the constants has.
     switch(getOrdinal()) {
      case NONE:
         auth = SnmpV3Authentication.NONE;
         break;
      case MD_5:
         auth = SnmpV3Authentication.MD5;
         break;
      case SHA_1:
         auth = SnmpV3Authentication.SHA1;
         break;
      default:
         break;
     }
     return auth;
  }
	 
}
