package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Finds the Sqrt of the value of the A input.  If the input is a negative
 * number, the SquareRoot block returns zero.
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetSquareRoot
    extends BEnvironetUnaryMath
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSquareRoot.class);
    /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  @Override
  protected double calculate()
  {
    // A negative input gives 0 instead of NaN, so the output is not marked as a fault.
    double value = 0;
    // This reads inA directly, not the processed values. A null input has already been stopped by
    // the status check in onExecute.
    if(getInA().getNumeric() >= 0)
    {
      value = Math.sqrt(getInA().getNumeric());
    }
    return value;
  }
  
  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/squareRoot.png");

  
}
