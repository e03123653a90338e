package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Multiplies two or more inputs together. Requires that at least 1 value 
 * is passed in or the result will be NaN.  
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetMultiply 
    extends BEnvironetQuadMath
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetMultiply.class);

  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate()
  {
    // Read before the check, because values[0] is indexed only once hasMinimumInputs guarantees at
    // least one entry.
    double[] values = getInputValues();
    double result = Double.NaN;
    if (hasMinimumInputs())
    {
      result = values[0];
      // Only valid inputs are multiplied, so values 2, 3 and 4 give 24. An overflow gives
      // Infinity, not NaN.
      for (int index = 1; index < values.length; index++)
      {
         result *= values[index];
      }
    }
    return result;
  }
  

  public int minInputs()
  {
    return 1;
  }
  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/multiply.png");
}
