// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.alarm.db.file;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Settings of the alarm database: its capacity in records. */
public class BFileAlarmDbConfig
  extends BStruct
{
  public static final Property capacity = newProperty(0, 10000, null);
  public int getCapacity() { return getInt(capacity); }
  public void setCapacity(int v) { setInt(capacity, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileAlarmDbConfig.class);
}
