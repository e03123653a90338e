package com.fendenex.environet.snmp.parameters;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration of SNMP notification types.
 *
 * @see javax.baja.sys.BEnumRange
 */
public final class BSnmpNotificationType
   extends BFrozenEnum
{
/*-
class BSnmpNotificationType
{
   range
   {
    v1Trap
    trap
    inform
   }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int V_1TRAP = 0;
  /**
   * Ordinals are positional in the range and are what gets persisted, so new notification types
   * must be appended after INFORM, never inserted or reordered.
   */
  public static final int TRAP = 1;
  public static final int INFORM = 2;

  public static final BSnmpNotificationType v1Trap = new BSnmpNotificationType(V_1TRAP);
  public static final BSnmpNotificationType trap = new BSnmpNotificationType(TRAP);
  public static final BSnmpNotificationType inform = new BSnmpNotificationType(INFORM);

  /**
   * The range lookup is reached through any member, here v1Trap. The false argument follows the
   * framework's lookup flag for ordinals outside the range.
   */
  public static BSnmpNotificationType make(int ordinal) { return (BSnmpNotificationType)v1Trap.getRange().get(ordinal, false); }
  public static BSnmpNotificationType make(String tag) { return (BSnmpNotificationType)v1Trap.getRange().get(tag); }

  ///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BSnmpNotificationType(int ordinal) { super(ordinal); }

  /**
   * DEFAULT aliases v1Trap, so changing one without the other changes what new properties of this
   * type start at.
   */
  public static final BSnmpNotificationType DEFAULT = v1Trap;

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpNotificationType.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	 
	 
}
