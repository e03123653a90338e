// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** When the proxy points that name this policy write to their device. */
public class BTuningPolicy
  extends BComponent
{
  /**
   * In this stub the six policy properties are only stored and nothing reads them, whereas the
   * framework's tuning policy uses them to time proxy writes and mark unread values stale.
   */
  public static final Property minWriteTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMinWriteTime() { return (BRelTime)get(minWriteTime); }
  public void setMinWriteTime(BRelTime v) { set(minWriteTime, v, null); }

  public static final Property maxWriteTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMaxWriteTime() { return (BRelTime)get(maxWriteTime); }
  public void setMaxWriteTime(BRelTime v) { set(maxWriteTime, v, null); }

  public static final Property writeOnStart = newProperty(0, true, null);
  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }
  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }

  public static final Property writeOnUp = newProperty(0, true, null);
  public boolean getWriteOnUp() { return getBoolean(writeOnUp); }
  public void setWriteOnUp(boolean v) { setBoolean(writeOnUp, v, null); }

  public static final Property writeOnEnabled = newProperty(0, true, null);
  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }
  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }

  public static final Property staleTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getStaleTime() { return (BRelTime)get(staleTime); }
  public void setStaleTime(BRelTime v) { set(staleTime, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);
}
