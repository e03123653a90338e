// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The byte order of multi-register values. */
public final class BDataByteOrderEnum
  extends BFrozenEnum
{
  public static final BDataByteOrderEnum bigEndian = new BDataByteOrderEnum(0);
  public static final BDataByteOrderEnum littleEndian = new BDataByteOrderEnum(1);
  public static final BDataByteOrderEnum DEFAULT = bigEndian;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataByteOrderEnum.class);

  public static BDataByteOrderEnum make(int ordinal) { return (BDataByteOrderEnum)DEFAULT.getRange().get(ordinal); }
  public static BDataByteOrderEnum make(String tag) { return (BDataByteOrderEnum)DEFAULT.getRange().get(tag); }

  private BDataByteOrderEnum(int ordinal) { super(ordinal); }
}
