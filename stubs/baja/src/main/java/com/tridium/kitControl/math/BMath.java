// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.kitControl.math;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the math blocks: a numeric point whose out is computed by onExecute from the block's
 * inputs. A running block executes when one of its inputs changes (see isInput in subclasses).
 * An execution asked for before the station has started is run again once it has (stationStarted).
 */
public abstract class BMath
  extends BNumericPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMath.class);

  public void execute(Context cx)
  {
    if (!Sys.isStationStarted()) pending = true;
    super.execute(cx);
  }

  public void stationStarted() throws Exception
  {
    super.stationStarted();
    if (pending)
    {
      pending = false;
      execute();
    }
  }

  private volatile boolean pending;
}
