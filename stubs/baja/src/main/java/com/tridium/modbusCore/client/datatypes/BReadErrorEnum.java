// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.datatypes;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The outcome of the last read of a device poll config entry. */
public final class BReadErrorEnum
  extends BFrozenEnum
{
  public static final BReadErrorEnum none = new BReadErrorEnum(0);
  public static final BReadErrorEnum noResponse = new BReadErrorEnum(1);
  public static final BReadErrorEnum DEFAULT = none;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReadErrorEnum.class);

  public static BReadErrorEnum make(int ordinal) { return (BReadErrorEnum)none.getRange().get(ordinal); }

  private BReadErrorEnum(int ordinal) { super(ordinal); }
}
