package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Averages two or more inputs together. Requires that at least 1 value
 * is passed in or the result will be NaN. 
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetAverage
    extends BEnvironetQuadMath
{  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetAverage.class);

  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate()
  {
    double result = Double.NaN;
    if (hasMinimumInputs())
    { 
      double total = getInputTotal();
      int numInputs = getNumberOfInputs();
      // total != Double.NaN is always true, because NaN never equals itself. Only numInputs guards
      // this division.
      if (numInputs != 0 && total != Double.NaN)
      {
        // Only valid inputs are counted, so valid values 2, 4 and 9 with one input null give 15 /
        // 3 = 5.
        result = (total / numInputs);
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
  private static final BIcon icon = BIcon.std("control/math/average.png");

}
