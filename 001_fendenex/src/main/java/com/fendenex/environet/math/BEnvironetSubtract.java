package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Subtracts the value of the B input from the value of the A input. 
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetSubtract
    extends BEnvironetBinaryMath
{  
  
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BEnvironetSubtract.class);

  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate(double[] values)
  {
    double result = Double.NaN;
    // A wrong input count returns NaN, which becomes a fault. For example, A=10 and B=4 give 6.
    if(values!= null && values.length == 2)
    {
      result = values[0] - values[1];
    }
    return result;
  }
  
  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/subtract.png");
}
