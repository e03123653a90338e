/*
 * Converts SNMPv3 security levels between a three-value frozen Baja enum and the protocol
 * library's SnmpV3SecurityLevel, in both directions. BSnmpV3Parameters keeps one as its
 * securityLevel property and calls toSnmpV3SecurityLevel when filling an SnmpV3Config.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of SNMP V3 security levels.
 *
 * @see javax.baja.sys.BEnumRange
 */
public final class BSnmpV3SecurityLevel
   extends BFrozenEnum
{
/*-
class BSnmpV3SecurityLevel
{
   range
   {
    noAuthNoPriv
    authNoPriv
    authPriv
   }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int NO_AUTH_NO_PRIV = 0;
  /**
   * These ordinals are the case labels in toSnmpV3SecurityLevel and the indexes that make(int)
   * uses, so their order fixes the mapping.
   */
  public static final int AUTH_NO_PRIV = 1;
  public static final int AUTH_PRIV = 2;

  public static final BSnmpV3SecurityLevel noAuthNoPriv = new BSnmpV3SecurityLevel(NO_AUTH_NO_PRIV);
  public static final BSnmpV3SecurityLevel authNoPriv = new BSnmpV3SecurityLevel(AUTH_NO_PRIV);
  public static final BSnmpV3SecurityLevel authPriv = new BSnmpV3SecurityLevel(AUTH_PRIV);

  public static BSnmpV3SecurityLevel make(int ordinal) { return (BSnmpV3SecurityLevel)noAuthNoPriv.getRange().get(ordinal, false); }
  public static BSnmpV3SecurityLevel make(String tag) { return (BSnmpV3SecurityLevel)noAuthNoPriv.getRange().get(tag); }

  ///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BSnmpV3SecurityLevel(int ordinal) { super(ordinal); }

  public static final BSnmpV3SecurityLevel DEFAULT = noAuthNoPriv;

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpV3SecurityLevel.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public static BSnmpV3SecurityLevel make(SnmpV3SecurityLevel level){
     // Because the result starts at DEFAULT, a null or unmatched level resolves to noAuthNoPriv
     // (no authentication and no privacy) instead of failing.
     BSnmpV3SecurityLevel bLevel = DEFAULT;
     if(SnmpV3SecurityLevel.NO_AUTH_NO_PRIV.equals(level)){
        bLevel = noAuthNoPriv;
     }else if(SnmpV3SecurityLevel.AUTH_NO_PRIV.equals(level)){
        bLevel = authNoPriv;
     }else if(SnmpV3SecurityLevel.AUTH_PRIV.equals(level)){
        bLevel = authPriv;
     }
     return bLevel;
  }
  
  public SnmpV3SecurityLevel toSnmpV3SecurityLevel(){
     // Unlike the authentication and privacy converters, this result is seeded with
     // NO_AUTH_NO_PRIV, so it never returns null. For example, authPriv (ordinal 2) gives
     // AUTH_PRIV, and make(AUTH_PRIV) returns authPriv.
     SnmpV3SecurityLevel level = SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
     switch(getOrdinal()) {
      case NO_AUTH_NO_PRIV:
         level = SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
         break;
      case AUTH_NO_PRIV:
         level = SnmpV3SecurityLevel.AUTH_NO_PRIV;
         break;
      case AUTH_PRIV:
         level = SnmpV3SecurityLevel.AUTH_PRIV;
         break;
      default:
         break;
     }
     return level;
  }
}
