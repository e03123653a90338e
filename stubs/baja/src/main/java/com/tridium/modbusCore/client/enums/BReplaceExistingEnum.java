// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Whether a learned device poll config replaces or extends the existing entries. */
public final class BReplaceExistingEnum
  extends BFrozenEnum
{
  public static final BReplaceExistingEnum replaceExistingEntries = new BReplaceExistingEnum(0);
  public static final BReplaceExistingEnum appendToExistingEntries = new BReplaceExistingEnum(1);
  public static final BReplaceExistingEnum DEFAULT = replaceExistingEntries;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReplaceExistingEnum.class);

  public static BReplaceExistingEnum make(int ordinal) { return (BReplaceExistingEnum)DEFAULT.getRange().get(ordinal); }
  public static BReplaceExistingEnum make(String tag) { return (BReplaceExistingEnum)DEFAULT.getRange().get(tag); }

  private BReplaceExistingEnum(int ordinal) { super(ordinal); }
}
