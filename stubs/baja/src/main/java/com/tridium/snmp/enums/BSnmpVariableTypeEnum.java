// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.snmp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The syntax of an SNMP variable. */
public final class BSnmpVariableTypeEnum
  extends BFrozenEnum
{
  public static final BSnmpVariableTypeEnum integer = new BSnmpVariableTypeEnum(0);
  public static final BSnmpVariableTypeEnum octetString = new BSnmpVariableTypeEnum(1);
  public static final BSnmpVariableTypeEnum counter = new BSnmpVariableTypeEnum(2);
  public static final BSnmpVariableTypeEnum gauge = new BSnmpVariableTypeEnum(3);
  public static final BSnmpVariableTypeEnum timeTicks = new BSnmpVariableTypeEnum(4);
  public static final BSnmpVariableTypeEnum counter64 = new BSnmpVariableTypeEnum(5);
  public static final BSnmpVariableTypeEnum ipAddress = new BSnmpVariableTypeEnum(6);
  public static final BSnmpVariableTypeEnum objectIdentifier = new BSnmpVariableTypeEnum(7);
  public static final BSnmpVariableTypeEnum DEFAULT = octetString;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpVariableTypeEnum.class);

  public static BSnmpVariableTypeEnum make(int ordinal) { return (BSnmpVariableTypeEnum)DEFAULT.getRange().get(ordinal); }
  public static BSnmpVariableTypeEnum make(String tag) { return (BSnmpVariableTypeEnum)DEFAULT.getRange().get(tag); }

  private BSnmpVariableTypeEnum(int ordinal) { super(ordinal); }
}
