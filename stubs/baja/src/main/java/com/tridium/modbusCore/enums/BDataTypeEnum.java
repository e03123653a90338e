// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The data type of a register value. */
public final class BDataTypeEnum
  extends BFrozenEnum
{
  public static final BDataTypeEnum integer = new BDataTypeEnum(0);
  public static final BDataTypeEnum DEFAULT = integer;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataTypeEnum.class);

  public static BDataTypeEnum make(int ordinal) { return (BDataTypeEnum)DEFAULT.getRange().get(ordinal); }
  public static BDataTypeEnum make(String tag) { return (BDataTypeEnum)DEFAULT.getRange().get(tag); }

  private BDataTypeEnum(int ordinal) { super(ordinal); }
}
