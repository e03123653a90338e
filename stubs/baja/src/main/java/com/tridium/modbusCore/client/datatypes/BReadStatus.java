// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Error code and description of the last read of a device poll config entry. */
public class BReadStatus
  extends BStruct
{
  public static final Property errorCode = newProperty(Flags.READONLY, 0, null);
  public int getErrorCode() { return getInt(errorCode); }
  public void setErrorCode(int v) { setInt(errorCode, v, null); }

  public static final Property errorDescription = newProperty(Flags.READONLY, BReadErrorEnum.none, null);
  public BReadErrorEnum getErrorDescription() { return (BReadErrorEnum)get(errorDescription); }
  public void setErrorDescription(BReadErrorEnum v) { set(errorDescription, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReadStatus.class);
}
