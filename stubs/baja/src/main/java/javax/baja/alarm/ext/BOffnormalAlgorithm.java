// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext;

import javax.baja.alarm.BSourceState;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Decides whether a point's value is offnormal. */
public abstract class BOffnormalAlgorithm
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOffnormalAlgorithm.class);

  /** Whether the value is offnormal, given the source's current state. */
  public abstract boolean isOffnormal(BStatusValue value, BSourceState current);
}
