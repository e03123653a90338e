package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Finds Max between two or more inputs. Requires that at least 1 value 
 * is passed in or the result will be NaN.  
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetMax
    extends BEnvironetQuadMath
{  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetMax.class);

    /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate()
  {
    double result = Double.NaN;
    if (hasMinimumInputs())
    {
      // Only valid inputs are compared. With values 3, 7 and -1 the result is 7.
      result = getInputMax(); 
    }
    return result;
  }

  public int minInputs()
  {
    // A single connected input is enough. The max is then that input's value.
    return 1;
  }

  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/max.png");
  
}
