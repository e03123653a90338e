// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.history.audit;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Record of the audit history: who changed what. */
public class BAuditRecord
  extends BHistoryRecord
{
  public static final Property operation = newProperty(0, "", null);
  public String getOperation() { return getString(operation); }
  public void setOperation(String v) { setString(operation, v, null); }

  public static final Property target = newProperty(0, "", null);
  public String getTarget() { return getString(target); }
  public void setTarget(String v) { setString(target, v, null); }

  public static final Property slotName = newProperty(0, "", null);
  public String getSlotName() { return getString(slotName); }
  public void setSlotName(String v) { setString(slotName, v, null); }

  public static final Property oldValue = newProperty(0, "", null);
  public String getOldValue() { return getString(oldValue); }
  public void setOldValue(String v) { setString(oldValue, v, null); }

  public static final Property value = newProperty(0, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }

  public static final Property userName = newProperty(0, "", null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);
}
