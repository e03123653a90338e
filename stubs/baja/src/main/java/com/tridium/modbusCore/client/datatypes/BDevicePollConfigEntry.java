// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.datatypes;

import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BDataTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** One block read of a device: consecutive values from a start address. */
public class BDevicePollConfigEntry
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property startAddress = newProperty(0, new BFlexAddress(), null);
  public BFlexAddress getStartAddress() { return (BFlexAddress)get(startAddress); }
  public void setStartAddress(BFlexAddress v) { set(startAddress, v, null); }

  public static final Property dataType = newProperty(0, BDataTypeEnum.integer, null);
  public BDataTypeEnum getDataType() { return (BDataTypeEnum)get(dataType); }
  public void setDataType(BDataTypeEnum v) { set(dataType, v, null); }

  public static final Property consecutivePointsToPoll = newProperty(0, 1, null);
  public int getConsecutivePointsToPoll() { return getInt(consecutivePointsToPoll); }
  public void setConsecutivePointsToPoll(int v) { setInt(consecutivePointsToPoll, v, null); }

  public static final Property readGroupSize = newProperty(0, 1, null);
  public int getReadGroupSize() { return getInt(readGroupSize); }
  public void setReadGroupSize(int v) { setInt(readGroupSize, v, null); }

  public static final Property readStatus = newProperty(0, new BReadStatus(), null);
  public BReadStatus getReadStatus() { return (BReadStatus)get(readStatus); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevicePollConfigEntry.class);
}
