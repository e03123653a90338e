// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** How a data address is written: hex, decimal or modbus (4xxxx style). */
public final class BAddressFormatEnum
  extends BFrozenEnum
{
  public static final BAddressFormatEnum hex = new BAddressFormatEnum(0);
  public static final BAddressFormatEnum decimal = new BAddressFormatEnum(1);
  public static final BAddressFormatEnum modbus = new BAddressFormatEnum(2);
  public static final BAddressFormatEnum DEFAULT = modbus;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressFormatEnum.class);

  public static BAddressFormatEnum make(int ordinal) { return (BAddressFormatEnum)DEFAULT.getRange().get(ordinal); }
  public static BAddressFormatEnum make(String tag) { return (BAddressFormatEnum)DEFAULT.getRange().get(tag); }

  private BAddressFormatEnum(int ordinal) { super(ordinal); }
}
