/*
 * Maps SNMPv3 privacy choices among three forms: a six-value frozen Baja enum, the protocol
 * library's SnmpV3Privacy values, and snmp4j privacy-protocol OIDs. Each conversion is a switch or
 * if-chain keyed on the same six choices, so all three mappings must change together when a value
 * is added. BSnmpV3Parameters keeps one as its privacy property and calls toSnmpV3Privacy when
 * building an SnmpV3Config.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpV3Privacy;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

/**
 * Enumeration of SNMP V3 privacy protocols.
 *
 * @see javax.baja.sys.BEnumRange
 */
public final class BSnmpV3Privacy
   extends BFrozenEnum
{
/*-
class BSnmpV3Privacy
{
   range
   {
    none
    aes128
    aes192
    aes256
    des
    tripleDes
   }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int NONE = 0;
  /**
   * Ordinals 0 to 5 index the range that make(int) reads and are the case labels of both switches
   * below. Changing one means updating toSnmpV3Privacy and getOID together.
   */
  public static final int AES_128 = 1;
  public static final int AES_192 = 2;
  public static final int AES_256 = 3;
  public static final int DES = 4;
  public static final int TRIPLE_DES = 5;

  public static final BSnmpV3Privacy none = new BSnmpV3Privacy(NONE);
  public static final BSnmpV3Privacy aes128 = new BSnmpV3Privacy(AES_128);
  public static final BSnmpV3Privacy aes192 = new BSnmpV3Privacy(AES_192);
  public static final BSnmpV3Privacy aes256 = new BSnmpV3Privacy(AES_256);
  public static final BSnmpV3Privacy des = new BSnmpV3Privacy(DES);
  public static final BSnmpV3Privacy tripleDes = new BSnmpV3Privacy(TRIPLE_DES);

  public static BSnmpV3Privacy make(int ordinal) { return (BSnmpV3Privacy)none.getRange().get(ordinal, false); }
  public static BSnmpV3Privacy make(String tag) { return (BSnmpV3Privacy)none.getRange().get(tag); }

  ///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BSnmpV3Privacy(int ordinal) { super(ordinal); }

  public static final BSnmpV3Privacy DEFAULT = none;

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpV3Privacy.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	 
  /**
   * Returns the display tag in all upper case.
   */
  @Override
  public String getDisplayTag(Context cx){
  	// Whatever tag the superclass returns is upper-cased. Only the displayed text changes;
  	// make(String) still resolves the range tags as declared.
  	String tag=super.getDisplayTag(cx);
  	return tag.toUpperCase();
  }
  
  /**
   * Each library constant's equals is given the argument, so null matches no branch. Null and
   * unmatched values both yield DEFAULT, which is none.
   */
  public static BSnmpV3Privacy make(SnmpV3Privacy auth){
     BSnmpV3Privacy bPriv = DEFAULT;
     if(SnmpV3Privacy.NONE.equals(auth)){
        bPriv = none;
     }else if(SnmpV3Privacy.AES128.equals(auth)){
        bPriv = aes128;
     }else if(SnmpV3Privacy.AES192.equals(auth)){
        bPriv = aes192;
     }else if(SnmpV3Privacy.AES256.equals(auth)){
        bPriv = aes256;
     }else if(SnmpV3Privacy.DES.equals(auth)){
        bPriv = des;
     }else if(SnmpV3Privacy.TRIPLE_DES.equals(auth)){
        bPriv = tripleDes;
     }
     return bPriv;
  }

  /**
   * This is the inverse of make: each of the six constants converts and maps back to itself. For
   * example, des (ordinal 4) gives DES, and make(DES) returns des.
   */
  public SnmpV3Privacy toSnmpV3Privacy(){
     SnmpV3Privacy priv = null;
     switch(getOrdinal()) {
      case NONE:
         priv = SnmpV3Privacy.NONE;
         break;
      case AES_128:
         priv = SnmpV3Privacy.AES128;
         break;
      case AES_192:
         priv = SnmpV3Privacy.AES192;
         break;
      case AES_256:
         priv = SnmpV3Privacy.AES256;
         break;
      case DES:
         priv = SnmpV3Privacy.DES;
         break;
      case TRIPLE_DES:
         priv = SnmpV3Privacy.TRIPLE_DES;
         break;
      default:
         break;
     }
     return priv;
  }

  /**
  * Gets the snmp4j OID object for the selected privacy protocol.
  * 
  * @return The OID associated with the selected BSnmpV3Privacy enum.  Returns null if none is selected.
  */
 public OID getOID(){
 	// NONE maps to null rather than to an OID, so callers must check for null before passing the
 	// result to snmp4j. For example, aes256 (ordinal 3) yields PrivAES256.ID.
 	OID oid = null;
    switch(getOrdinal()) {
     case NONE:
        oid = null;
        break;
     case AES_128:
        oid = PrivAES128.ID;
        break;
     case AES_192:
        oid = PrivAES192.ID;
        break;
     case AES_256:
        oid = PrivAES256.ID;
        break;
     case DES:
        oid = PrivDES.ID;
        break;
     case TRIPLE_DES:
    	 oid = Priv3DES.ID;
         break;	     
     default:
        break;
    }
    return oid;
 }
	 
}
