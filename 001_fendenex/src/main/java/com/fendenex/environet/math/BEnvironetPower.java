package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Raises the value of the A input to the power of the value of the B input.
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetPower
    extends BEnvironetBinaryMath
{
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetPower.class);

  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate(double[] values)
  { 
    if (values == null || values.length != 2)
      {
        // A wrong input count returns NaN, which the base class marks as a fault.
        return Double.NaN;
      }
    // Math.pow gives NaN for cases such as pow(-8, 0.5), so the base class sets fault and keeps
    // the last good value.
    return Math.pow(values[0], values[1]);
  }

  
  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/ 
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/power.png");
}
