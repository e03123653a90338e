// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.user;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Whether and after how long an idle user is signed out. */
public class BAutoLogoffSettings
  extends BStruct
{
  public static final Property autoLogoffEnabled = newProperty(0, true, null);
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }
  public void setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }

  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }
  public void setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAutoLogoffSettings.class);
}
