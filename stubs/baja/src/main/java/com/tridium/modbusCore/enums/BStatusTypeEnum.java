// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The bit table a boolean is read from. */
public final class BStatusTypeEnum
  extends BFrozenEnum
{
  public static final BStatusTypeEnum coil = new BStatusTypeEnum(0);
  public static final BStatusTypeEnum input = new BStatusTypeEnum(1);
  public static final BStatusTypeEnum DEFAULT = coil;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusTypeEnum.class);

  public static BStatusTypeEnum make(int ordinal) { return (BStatusTypeEnum)DEFAULT.getRange().get(ordinal); }
  public static BStatusTypeEnum make(String tag) { return (BStatusTypeEnum)DEFAULT.getRange().get(tag); }

  private BStatusTypeEnum(int ordinal) { super(ordinal); }
}
