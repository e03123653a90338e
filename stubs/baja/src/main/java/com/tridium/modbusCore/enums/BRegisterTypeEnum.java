// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The register table a value is read from. */
public final class BRegisterTypeEnum
  extends BFrozenEnum
{
  public static final BRegisterTypeEnum holding = new BRegisterTypeEnum(0);
  public static final BRegisterTypeEnum input = new BRegisterTypeEnum(1);
  public static final BRegisterTypeEnum DEFAULT = holding;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRegisterTypeEnum.class);

  public static BRegisterTypeEnum make(int ordinal) { return (BRegisterTypeEnum)DEFAULT.getRange().get(ordinal); }
  public static BRegisterTypeEnum make(String tag) { return (BRegisterTypeEnum)DEFAULT.getRange().get(tag); }

  private BRegisterTypeEnum(int ordinal) { super(ordinal); }
}
